// Stand-in for the IM SDK's IMHttpAPI (com.torvinor.bauhinia.api): keeps the settings only.
package com.torvinor.bauhinia.api;

public class IMHttpAPI {
    public interface PostFile_CallBack {
        void onSuccess(String url);
        void onFail();
    }

    public interface PostFile {
        void postImage(String path, PostFile_CallBack callBack);
        void postVideo(String path, PostFile_CallBack callBack);
        void postAudios(String path, PostFile_CallBack callBack);
    }

    static String apiURL;
    static String token;
    static PostFile postFile;

    public static void setAPIURL(String url) { apiURL = url; }

    public static void setToken(String t) { token = t; }

    public static void setPostFile(PostFile p) { postFile = p; }
}

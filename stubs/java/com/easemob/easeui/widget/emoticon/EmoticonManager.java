// Stand-in for the chat kit's EmoticonManager (com.easemob.easeui.widget.emoticon): init does nothing.
package com.easemob.easeui.widget.emoticon;

import android.content.Context;

public class EmoticonManager {
    private static final EmoticonManager instance = new EmoticonManager();

    public static EmoticonManager getInstance() { return instance; }

    public void init(Context context) { }
}

package people;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import app.AppConfig;
import app.FlowerApp;

import bean.Account;
import bean.Author;
import bean.Base;
import bean.ImToken;
import bean.Login;
import bean.RefreshToken;
import bean.RongToken;
import bean.Settle;
import bean.TipNum;
import bean.User;
import bean.Version;

import com.torvinor.bauhinia.api.IMHttpAPI;
import com.torvinor.bauhinia.db.CustomerMessageDB;
import com.torvinor.bauhinia.db.EPeerMessageDB;
import com.torvinor.bauhinia.db.GroupMessageDB;
import com.torvinor.bauhinia.db.GroupMessageHandler;
import com.torvinor.bauhinia.db.PeerMessageDB;
import com.torvinor.bauhinia.db.PeerMessageHandler;
import com.torvinor.bauhinia.db.SyncKeyHandler;
import com.torvinor.im.IMService;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import flower.flower.MainActivity;

import fragment.IMMessageCount;

import http.FlowerRestClient;

import httpapi.ClientApi;
import httpapi.ImApi;
import httpapi.PeopleApi;
import httpapi.RongApi;
import httpapi.ShopCartApi;

import galvitor.ConversationDB;
import galvitor.MessageDatabaseHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.DownloadService;

// 用户类
public class People {
	/**
	 * Implemented by callers of login. onLoginFail receives null both when the request fails at
	 * the network level and when the response has no body, so implementations must handle a null
	 * argument.
	 */
	public interface Login_Callback{
		  void onLoginSuccess(Login login);
		  void onLoginFail(Login login);
		}
	/**
	 * Apply_Callback.onApplyFail may receive null when the response body is missing. A network
	 * failure in apply calls neither method.
	 */
	public interface Apply_Callback{
		  void onApplySuccess(Base base);
		  void onApplyFail(Base base);
		}
	/**
	 * Callbacks for login_out. A failed server reply passes the possibly null body to
	 * onLoginOutFail, and a network failure calls neither method.
	 */
	public interface LoginOut_Callback{
		  void onLoginOutSuccess(Base base);
		  void onLoginOutFail(Base base);
		}
	public interface Reg_Callback{
		  void onRegSuccess();
		  void onRegFail();
		}
	/**
	 * Callbacks for query. onSuccess runs only after the new user has been stored, the IM token
	 * requested and the main screen refreshed.
	 */
	public interface QueryUser_CallBack{
		  void onSuccess();
		  void onFail();
		}
	/**
	 * Called only when the cloud IM token reply is present and reports ok. A missing body, a
	 * not-ok reply or a network failure gives no callback at all.
	 */
	public interface RongToken_CallBack{
		  void onCallBack(RongToken token);
		}
	
	/**
	 * Profile, stored credentials and current session. A null login means logged out: get_token
	 * and isLogin both derive from it.
	 */
	User user;
	Account account;
	Login login;
	Version version;
	/**
	 * Created eagerly so getSettle never returns null, even before any login.
	 */
	Settle settle = new Settle();
	public Settle getSettle() {
		return settle;
	}
	/**
	 * Results of check_version. Only c_old_version, meaning the server has a newer build, triggers
	 * a download.
	 */
	static final int c_new_version = 0;
	static final int c_old_version = 1;
	static final int c_error_version = 2;
	
	/**
	 * Fetches the chat token with the current session token, stores it, then rebuilds the chat
	 * stack for the current uid. Without a session, get_token passes null to the request.
	 */
	public void req_im_token(){
		ImApi api = FlowerRestClient.create_retrofit().create(ImApi.class);
		   Call<ImToken> call = api.get_token(get_token());
		   call.enqueue(new Callback<ImToken>() {
		       @Override
		       public void onResponse(Call<ImToken> call, Response<ImToken> response) {
		         // An empty body is dropped silently. Only a transport failure shows the
		         // network-error toast.
		         ImToken rs =response.body(); 
		         if(rs==null)
		         {
		        	 return ;
		         }
		         // A not-ok reply leaves the previous chat token and connection untouched.
		         if(rs.isOk())
		         {
		        	 save_im_token(rs.token);
		      	     go2Chat(get_uid(), rs.token);
		         }
		       }
		       @Override
		      public void onFailure(Call<ImToken> call, Throwable throwable) {
		   			 Toast.makeText(FlowerApp.getInstance().getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
		       }
		   });
	}
	
	 /**
	  * A null or empty token is treated as logout. It stops the IM service, detaches all five
	  * message stores from the database, removes the unread counter and deletes the saved token.
	  * Any other value is just persisted.
	  */
	 void save_im_token(String token)
	 {
		 if(token == null || token.isEmpty()){
			 IMService.getInstance().stop();
			 PeerMessageDB.getInstance().setDb(null);
			 EPeerMessageDB.getInstance().setDb(null);
			 GroupMessageDB.getInstance().setDb(null);
		     CustomerMessageDB.getInstance().setDb(null);
		     ConversationDB.getInstance().setDb(null);
		     IMMessageCount.getInstance().remove();
        	 AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).remove("user.imtoken");
        	 return ;
         }
		 // Storing the token does not by itself connect. go2Chat does that.
		 AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.imtoken", token);
	 }
	 
	 String get_im_token()
	 {
		return AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.imtoken"); 
	 }
	
	 
	 /**
	  * Opens a per-user SQLite file and shares that single handle across all message and
	  * conversation stores, so each account's history stays separate. For example, uid 42 maps to
	  * gobelieve_42.db inside the app-private "db" directory.
	  */
	 void openDB(long uid) {
        File dir = FlowerApp.getInstance().getDir("db", Context.MODE_PRIVATE);
        String path = new File(dir, String.format("gobelieve_%d.db", uid)).getPath();

        MessageDatabaseHelper dbHelper = MessageDatabaseHelper.getInstance();
        dbHelper.open(FlowerApp.getInstance().getApplicationContext(), path);
        SQLiteDatabase db = dbHelper.getDatabase();
        Log.i("user", "db version:" + db.getVersion());

        // Every store must receive the same db. Leaving one on the old handle would mix two users'
        // data.
        PeerMessageDB.getInstance().setDb(db);
        EPeerMessageDB.getInstance().setDb(db);
        GroupMessageDB.getInstance().setDb(db);
        CustomerMessageDB.getInstance().setDb(db);
        ConversationDB.getInstance().setDb(db);
        
    }
	 
	 /**
	  * Switches the chat session to a user. It tears down any running service, reopens the
	  * database, passes the uid and token to the handlers and the service, restores saved sync
	  * positions, and starts the service last, so it begins with the correct state.
	  */
	 private void go2Chat(final long currentUID,  String token) {
	        // Stopping first and detaching the stores keeps the service from writing into the
	        // previous user's database while the new one is being opened.
	        IMService.getInstance().stop();
	        PeerMessageDB.getInstance().setDb(null);
	        EPeerMessageDB.getInstance().setDb(null);
	        GroupMessageDB.getInstance().setDb(null);
	        CustomerMessageDB.getInstance().setDb(null);
	        ConversationDB.getInstance().setDb(null);

	        // openDB must run before the handlers get the uid, because they write into the stores
	        // it has just attached.
	        openDB(currentUID);
	        PeerMessageHandler.getInstance().setUID(currentUID);
	        GroupMessageHandler.getInstance().setUID(currentUID);
	        IMHttpAPI.setToken(token);

	        IMService.getInstance().setToken(token);
	        
	        // Sync positions persist under the "sync_key" name. load must run before either
	        // getter, otherwise they return whatever the handler holds before loading.
	        SyncKeyHandler handler = new SyncKeyHandler(FlowerApp.getInstance().getApplicationContext(), "sync_key");
	        handler.load();
	        HashMap<Long, Long> groupSyncKeys = handler.getSuperGroupSyncKeys();
	        // Clearing first drops group keys left over from an earlier user before the loaded
	        // ones are added.
	        IMService.getInstance().clearSuperGroupSyncKeys();
	        for (Map.Entry<Long, Long> e : groupSyncKeys.entrySet()) {
	            IMService.getInstance().addSuperGroupSyncKey(e.getKey(), e.getValue());
	            Log.i("user", "group id:" + e.getKey() + "sync key:" + e.getValue());
	        }

	        IMService.getInstance().setSyncKey(handler.getSyncKey());
	        Log.i("user", "sync key:" + handler.getSyncKey());
	        IMService.getInstance().setSyncKeyHandler(handler);

	        // Started after token, sync keys and handler are set, so the first sync resumes from
	        // the stored positions rather than from the start.
	        IMService.getInstance().start();
	        IMMessageCount.getInstance().add();
	    }
	  
	 
	
	  
	/**
	 * Builds a snapshot of uid, name and avatar for attaching to content. It returns null when
	 * there is no session token, even if a profile is cached.
	 */
	public Author get_author()
	  {
		 if(!isLogin()) return null;
		 Author author = new Author();
		 author.uid = get_uid();
		 author.name = get_name();
		 author.avatar = get_avatar();
		 return author;
	  }
	 
		/**
		 * Reads return 0 and writes are ignored until a profile exists, via load_user or query.
		 */
		public int get_def_address()
		{
			  if(user==null) return 0;
			  return user.def_address;
		}
		/**
		 * Persists the whole profile, not just this field, through save_user.
		 */
		public void set_def_address(int def_address)
		{
			  if(user==null) return ;
			 user.def_address = def_address;
			 save_user();
		}
	 
	// 通过设置城市到推送tag上来做推送
	public void set_city(String city)
	{
		  if(user==null) return ;
		  // The old city tag is deleted before the new one is set, so the device is pushed for one
		  // city at a time. A null or empty old city skips the delete.
		  if(user.city!=null&&!user.city.equals(""))	XGPushManager.deleteTag(FlowerApp.getInstance().getApplicationContext(),user.city);
		  user.city = city;
		  XGPushManager.setTag(FlowerApp.getInstance().getApplicationContext(), city);
		  save_user();
	}
	public void set_password(String password)
	{
		  if(account==null) return ;
		  account.password = password;
		  save_account();
	}
	 
	public void set_avatar(String avatar)
	{
		 if(user==null) return ;
		 user.avatar = avatar;
		 save_user();
	}
	/**
	 * Updates only the in-memory count and the main screen badge. The count reaches storage only
	 * when some later save_user call writes the profile.
	 */
	public void set_carts(int carts)
	{
		 if(user==null) return ;
		 user.carts = carts;
		 // The badge update is skipped when no main activity is registered. The count is still
		 // kept for get_carts.
		 MainActivity activity = getMainActivity();
		 if(activity!=null)
		 {
			 activity.set_cart_tip(carts);
		 }
	}
	
	public void set_name(String name)
	{
		 if(user==null) return;
		 user.name =  name;
		 save_user();
	}
	
	public void set_sign(String sign)
	{
		 if(user==null) return ;
		 user.sign =  sign;
		 save_user();
	}
	 
	public int get_carts()
	{
		if(user==null)  return 0;
		return user.carts;
	}
	
	public String get_city()
	{
		if(user==null)  return null;
		return user.city;
	}
	
	public String get_avatar()
	{
		if(user==null)  return null;
		return user.avatar;
	}
	
	public int get_balance()
	{
		if(user==null)  return 0;
		return user.balance;
	}
	
	public int get_score()
	{
		if(user==null)  return 0;
		return user.score;
	}
	
	public String get_name()
	{
		if(user==null)  return null;
		return user.name;
	}
	
	/**
	 * Returns 0 when there is no profile. login_success uses this 0 to choose registering push
	 * without an account.
	 */
	public int get_uid()
	{
		if(user==null) return 0;
		return user.uid;
	}
	
	public String get_sign()
	{
		if(user==null)  return null;
		return user.sign;
	}
	
	/**
	 * Writes the three credential strings. The password is stored as given, and logined_out blanks
	 * it to prevent automatic re-login.
	 */
	void  save_account()
	{
		if(account==null) return ;
		AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.account", account.account);
		AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.account_type", account.account_type);
		AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.password", account.password);
	}
	
	
	
	void load_account()
	{
		if(account==null) account = new Account();
		account.account =  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.account");
		account.account_type =  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.account_type");
		account.password =  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.password");
	}
	
	/**
	 * Null text fields are stored as an empty string, so a later load_user reads "" rather than
	 * null for them. Numeric fields are stored as decimal strings, e.g. carts 3 becomes "3".
	 */
	void  save_user()
	{
	   	 AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.uid", String.valueOf(get_uid()));
	   	 if(get_city()!=null)
	   		AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.city", get_city());
	   	 else
	   		AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.city", "");
	   	 if(get_avatar()!=null)
	       AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.avatar", get_avatar());
	   	 else
	       AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.avatar", "");
	   	 if(get_name()!=null)
	       AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.name", get_name());
	   	 else
	   	   AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.name", "");
	   	 if(get_sign()!=null)   		
	   	   AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.sign", get_sign());
	   	 else
		  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.sign", "");
	   	  // When user is null, the getters yield 0 and null. Saving then overwrites stored values
	   	  // with 0 and "".
	   	  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.carts", String.valueOf(get_carts()));
	   	 AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.def_address", String.valueOf(get_def_address()));
	}
	
	/**
	 * Rebuilds the profile from storage. Missing numeric keys default to 0, so a never-saved
	 * profile gives uid 0, which auto_login treats as needing a server query. Text fields may
	 * remain null.
	 */
	public void load_user()
	{
		 if(user == null) user = new User();
		 
		 String uid = AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.uid");
		 if(uid==null) user.uid = 0;
		 else  user.uid =Integer.parseInt(uid);
		 
		 String carts = AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.carts");
		 if(carts==null) user.carts=0;
		 else user.carts = Integer.parseInt(carts);
		 
		 String def_address = AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.def_address");
		 if(def_address==null) user.def_address=0;
		 else user.def_address = Integer.parseInt(def_address);
		 
		 // Balance and score are not persisted, so after a reload they keep whatever the User
		 // object held, until query replaces the object.
		 user.city =  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.city");
		 user.avatar =  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.avatar");
		 user.sign =  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.sign");
		 user.name =  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.name");
	}
	
	/**
	 * With no session, all three token keys are removed. That makes get_save_token return "" and
	 * forces auto_login down the credential path.
	 */
	void  save_token()
	{
		if(login==null)
		{
			  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).remove("user.token");
			  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).remove("user.expires");
			  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).remove("user.endtime");
		}
		else{
		  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.token", login.token);
		  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.expires", String.valueOf(login.expires));
		  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("user.endtime", String.valueOf(login.end_time));
		}
	}
	
	
	
	/**
	 * Restores token and expires from storage, but not end_time, which stays as on the existing
	 * login object or its default.
	 */
	void load_token()
	{
		if(login == null) login = new Login();
		String endtime = AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.endtime");
		// 只校验格式，end_time 由 get_token_left_time 按需从配置读取
		Long.parseLong(endtime);
		login.expires = Integer.parseInt(AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.expires"));
		login.token =  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.token");
	}
	
	/**
	 * Returns the stored token only while its end time lies in the future. It gives "" when the
	 * end time is missing, 0 or already reached. For example, an end time one second ahead returns
	 * the token, and one second behind returns "".
	 */
	public String  get_save_token()
	{
		  String endtime_str = AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.endtime");
		  if(endtime_str==null) return "";
		  long  endtime =Long.parseLong(endtime_str);
		  if(endtime==0) return "";
		  if(endtime<=System.currentTimeMillis()) return "";
		  return AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.token");
	}
	
	// 距离到期时间
	public long get_token_left_time()
	{
		  // Prefers the in-memory end_time and falls back to the stored value when it is 0.
		  long endtime = 0;
		  // With no login object, endtime stays 0, which is always in the past, so the method
		  // returns 0.
		  if(login != null) 
		  {
			  endtime = login.end_time;
			  if(endtime == 0)
			  {
				  endtime = Long.parseLong(AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.endtime"));
				  if(endtime==0) return 0;
			  }
		  }
		  // Never negative: an expired session gives 0, otherwise the remaining gap. An end time
		  // 5000 ahead of now returns 5000.
		  if(System.currentTimeMillis()>endtime ) return 0;
		  return  endtime - System.currentTimeMillis();
	}

	// 请求购物车小图表的数量
	public void request_carts() {
		
		   // Fetches the server-side cart count for the badge. Failures and not-ok replies leave
		   // the current count as it is.
		   ShopCartApi api = FlowerRestClient.create_retrofit().create(ShopCartApi.class);
		   Call<TipNum> call2 = api.get_carts(get_token());
		   call2.enqueue(new Callback<TipNum>() {
		      @Override
		      public void onResponse(Call<TipNum> call, Response<TipNum> response) {
		         TipNum rs =response.body(); 
		         if(rs==null)
		         {
		        	 return ;
		         }
		         if(rs.isOk())
		         {
		        	 set_carts(rs.carts);
		         }
		      }
		      @Override
		      public void onFailure(Call<TipNum> call, Throwable throwable) {
		   			 
		      }
		   });
	}
    //刷新token
	public void refresh_token(int expires) {
		
		  // Exchanges the current token for a new one with the requested lifetime. On success it
		  // recomputes end_time and saves it. A not-ok or empty reply logs the session out
		  // locally. A network failure changes nothing.
		  PeopleApi api = FlowerRestClient.create_retrofit().create(PeopleApi.class);
		   Call<RefreshToken> call2 = api.refresh_token(get_token(),expires);
		   call2.enqueue(new Callback<RefreshToken>() {
		      @Override
		      public void onResponse(Call<RefreshToken> call, Response<RefreshToken> response) {
		         RefreshToken rs =response.body(); 
		         if(rs!=null&&rs.isOk())
		         {
		        	 if(login==null) {	
		        		 login = new  Login();
		        	 }
		        	 login.token = rs.token;
		        	 login.expires = rs.expires;
		        	 // end_time is expires added to the current millisecond clock. For example,
		        	 // with expires 604800 and now T, end_time becomes T + 604800.
		        	 login.end_time = login.expires +System.currentTimeMillis();
		        	 save_token();
		        	 request_carts();
		         }else{
		        	  // Only the token keys are cleared. The account, profile and IM session are
		        	  // left as they are.
		        	  login = null;
		        	  save_token();
		         }
		      }
		      @Override
		      public void onFailure(Call<RefreshToken> call, Throwable throwable) {
		   			 
		      }
		   });
	}

	// 自动登陆
	public void auto_login ()
	{
		  // A non-empty value here is a still-valid stored token, despite the variable name.
		  String endtime_str = get_save_token();
		  // No usable token: log in again with the saved credentials, if all three are present.
		  if(endtime_str==null||endtime_str.isEmpty())
		  {
		    //自动登陆
			String account_type =  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.account_type");
			String account =  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.account");
		    String password =  AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("user.password");
		    // After logined_out blanks the password, this check stops the automatic login.
		    if(account==null||account.isEmpty())  return;
		    if(account_type==null||account_type.isEmpty())  return;
		    if(password==null||password.isEmpty())  return;
		    // Passing no callback means the outcome shows only through login_success side effects.
		    login(account,account_type, password,null);
		  }else{
			// A valid token lets the app resume without a network login. The cached token, account
			// and profile are loaded first, so the calls below send the right token.
			load_token();
			load_account();
			load_user();
			// A profile saved with uid 0 means it was never fetched, so it is requested from the
			// server.
			if(user==null || user.uid==0)  query(null);
			// Asks for a new token with a lifetime value of 604800, i.e. 7*24*3600.
			refresh_token(7*24*3600);
			notice_success();
			req_im_token();
		  }
	}
	
	 /**
	  * Reads the activity from MainActivity's static field, so the result is null whenever that
	  * field is null.
	  */
	 MainActivity getMainActivity()
	 { 
		if(MainActivity.mainActivity==null) return null;
		return MainActivity.mainActivity;
	 }

	// 获取融云token
	public  void request_rong_token(final RongToken_CallBack callBack) {
		   // Fetches a chat token with the current session token and passes it to the caller,
		   // without storing it here.
		   RongApi api = FlowerRestClient.create_retrofit().create(RongApi.class);
		   Call<RongToken> call2 = api.get_token(get_token());
		   call2.enqueue(new Callback<RongToken>() {
		      @Override
		      public void onResponse(Call<RongToken> call, Response<RongToken> response) {
		         RongToken rs =response.body(); 
		         if(rs==null)
		         {
		        	 return ;
		         }
		         if(rs.isOk())
		         {
		        	 if(callBack!=null)  callBack.onCallBack(rs);
		         }
		      }
		      @Override
		      public void onFailure(Call<RongToken> call, Throwable throwable) {	   		 
		      }
		   });
	}
	
	/**
	 * Asks the main screen, if one is registered, to redraw the profile.
	 */
	public void refresh_activity_user()
	{
		 MainActivity activity = getMainActivity();
		 if(activity==null)	 return;
		 activity.refresh_user();
	}
	
	// 获取用户信息
	public  void query(final QueryUser_CallBack callBack)
	{
		  // Asks for profile 0 with the session token and replaces the whole cached User with the
		  // reply. Every field then comes from the server, balance and score included.
		  PeopleApi api = FlowerRestClient.create_retrofit().create(PeopleApi.class);
		   Call<User> call2 = api.query(get_token(),0);
		   call2.enqueue(new Callback<User>() {
		      @Override
		      public void onResponse(Call<User> call, Response<User> response) {
		         User rs =response.body(); 
		         if(rs==null||!rs.isOk())
		         {
		        	if(callBack!=null)    callBack.onFail();
		        	return ;
		         } 
		      	 // The previous profile object is discarded rather than merged, and save_user then
		      	 // persists the new values.
		      	 user = rs;  
		      	 save_user();
		      	 // A new profile means a possibly different uid, so the chat session is rebuilt
		      	 // for it.
		      	 req_im_token();
		      	refresh_activity_user();
		      	if(callBack!=null)    callBack.onSuccess();
		      }
		      @Override
		      public void onFailure(Call<User> call, Throwable throwable) {
		    	  if(callBack!=null)    callBack.onFail();
		      }
		   });
	}
	
	/**
	 * Empty hook called on each login failure path.
	 */
	void login_fail()
	{
		
 	}
	/**
	 * Lets the main screen react to a successful login or a resumed session.
	 */
	void notice_success()
	{
		 MainActivity activity = getMainActivity();
		 if(activity==null) return ;
		 activity.loginSuccess();
 	}
	 
	 /**
	  * Persists credentials and token, notifies the UI, then requests the profile. query is
	  * asynchronous, so the uid checked below still comes from the profile that was in memory
	  * before this login.
	  */
	 void login_success()
	 {
		 save_account();
		 save_token();
		 notice_success();
		 query(null);
		 // With a known uid, push is registered under that uid as account and tagged with the
		 // city. Otherwise the device is registered without an account, and city tagging is left
		 // to set_city.
		 if(get_uid()!=0)
		 {
			 XGPushManager.registerPush(FlowerApp.getInstance().getApplicationContext(), String.valueOf(get_uid()),new XGIOperateCallback(){

				    @Override

				    public void onSuccess(Object data, int flag) {
				    }

				    @Override
				    public void onFail(Object data, int errCode, String msg) {}

				    });
			 XGPushManager.setTag(FlowerApp.getInstance().getApplicationContext(), get_city());
		 }
		 else
			 XGPushManager.registerPush(FlowerApp.getInstance().getApplicationContext(),new XGIOperateCallback(){

				    @Override

				    public void onSuccess(Object data, int flag) {
				    }

				    @Override
				    public void onFail(Object data, int errCode, String msg) {}

				    });
		 
	 }
	 
	/**
	 * Local logout, only if a session exists. It clears the token, blanks the saved password while
	 * keeping the account name, tears down chat, and tells the main screen.
	 */
	public void logined_out()
	{
		   if(login==null) return ;
		   login = null;
		   save_token();
		   if(account != null)
		   { 
			    account.password="";  
			    save_account();
		   }
		   // Passing null takes the teardown branch of save_im_token.
		   save_im_token(null);
		   MainActivity mainact = getMainActivity();
		   if(mainact!=null) mainact.login_out();
	}

    // 注销
	public  void login_out(final LoginOut_Callback callback)
	{
		PeopleApi api = FlowerRestClient.create_retrofit().create(PeopleApi.class);
		   // Sends the token and the saved account identity. Local state is cleared only after the
		   // server confirms.
		   Call<Base> call2 = api.loginOut(get_token(), account.account, account.account_type);
		   call2.enqueue(new Callback<Base>() {
		      @Override
		      public void onResponse(Call<Base> call, Response<Base> response) {
		         Base rs =response.body(); 
		         if(rs==null||!rs.isOk())
		         {
		        	if(callback!=null)   callback.onLoginOutFail(rs);
		         }else{
			         logined_out();
			         if(callback!=null)  callback.onLoginOutSuccess(rs);
		         }
		      }
		      @Override
		      public void onFailure(Call<Base> call, Throwable throwable) {
		      }
		   });
	}
	// 服务申请
	public void apply(String phone,String name,String password,String city,final Apply_Callback callback)
	{
	   // Submits a service application. The result goes only to the callback; no local state
	   // changes.
	   PeopleApi api = FlowerRestClient.create_retrofit().create(PeopleApi.class);
	   Call<Base> call2 = api.apply(phone,name,password, city);
	   call2.enqueue(new Callback<Base>() {
	      @Override
	      public void onResponse(Call<Base> call, Response<Base> response) {
	         Base rs =response.body(); 
	         if(rs==null||!rs.isOk())
	         {
	        	if(callback!=null)   callback.onApplyFail(rs);
	         }else{
	        	if(callback!=null)   callback.onApplySuccess(rs);
	         }
	      }
	      @Override
	      public void onFailure(Call<Base> call, Throwable throwable) {
	      }
	   });
	}
	
    // 登陆
	public void login(final String acc,final String account_type, final String password,final Login_Callback login_callback)
	{
	   // Logs in with the given credentials. Only an ok reply updates the session, the saved
	   // credentials and the cart badge.
	   PeopleApi api = FlowerRestClient.create_retrofit().create(PeopleApi.class);
	   Call<Login> call2 = api.login_phone(account_type, acc, password);
	   call2.enqueue(new Callback<Login>() {
	      @Override
	      public void onResponse(Call<Login> call, Response<Login> response) {
	         Login rs =response.body(); 
	         if(rs==null)
	         {
	        	 // A missing body counts as a failure, and the callback receives null.
	        	 login_fail();
	        	 if(login_callback!=null)  login_callback.onLoginFail(rs);
	        	 return ;
	         }
	         if(rs.isOk())
	         {
	        	 // The server reply becomes the session object. Its end_time is then derived
	        	 // locally from expires.
	        	 login = rs;
	        	 login.end_time = login.expires +System.currentTimeMillis();
	        	 if(account == null)  account = new Account();
	        	 account.account_type = account_type;
	        	 account.account = acc;
	        	 account.password = password;
	        	 // Credentials must be set on account before this call, because login_success
	        	 // saves them.
	        	 login_success();
	        	 if(login_callback!=null)  login_callback.onLoginSuccess(login);
	        	 // The cart request runs after login has been assigned, so it carries the new
	        	 // token.
	        	 request_carts();
	         }else{
	        	 login_fail();
	        	 if(login_callback!=null)  login_callback.onLoginFail(rs);
	         }
	      }
	      @Override
	      public void onFailure(Call<Login> call, Throwable throwable) {
	        	 // Network errors reach the callback as null, the same as an empty reply.
	        	 login_fail();
	        	 if(login_callback!=null)  login_callback.onLoginFail(null);
	      }
	   });
	}
	
	// 注册用户
	public void register(String phone,String code,String invite_code,final Reg_Callback reg_callback)
	{
	// Registers with phone, verification code and invite code. The result goes only to the
	// callback, and the user is not logged in.
	PeopleApi api = FlowerRestClient.create_retrofit().create(PeopleApi.class);
	   Call<Base> call2 = api.register(phone, code, invite_code);
	   call2.enqueue(new Callback<Base>() {
	      @Override
	      public void onResponse(Call<Base> call, Response<Base> response) {
	         Base rs =response.body(); 
	         if(rs==null||!rs.isOk())
	         {
	        	if(reg_callback!=null)   reg_callback.onRegFail();
	        	return ;
	         }
	        if(reg_callback!=null)   reg_callback.onRegSuccess();	 
	      }
	      @Override
	      public void onFailure(Call<Base> call, Throwable throwable) {
	        	if(reg_callback!=null)   reg_callback.onRegFail();
	      }
	   });
	}
	
	/**
	 * Returns null rather than an empty string when there is no session. Requests made then send a
	 * null token.
	 */
	public String get_token()
	{
		if(login!=null) return login.token; 
		return null;
	}
	
	/**
	 * Logged in simply means a login object exists with a non-null token. The expiry time is not
	 * checked.
	 */
	public boolean isLogin()
	{
		 if(get_token()==null) return false;
		 return true;
	}
	
	/**
	 * Returns the installed versionCode, or 0 if the package lookup fails, which check_version
	 * then treats as an error.
	 */
	private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
         versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
         } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
        }
        return versionCode;
    }
	// 比较服务器版本与当前安装版本
	int   check_version(Version version)
	{
		// Comparison: installed 5 vs server 6 gives c_old_version, 5 vs 5 gives c_new_version, and
		// 5 vs 4 gives c_error_version.
		int cur_version = getVersionCode(FlowerApp.getInstance().getApplicationContext());
	    // An unknown installed version or a missing or zero server version cannot be compared, so
	    // it is treated as an error.
	    if(cur_version==0) return  c_error_version;
	    if(version==null||version.version_code==0) return  c_error_version;
	    if(version.version_code>cur_version) return  c_old_version;
	  
		if(version.version_code==cur_version) return  c_new_version;
		return  c_error_version;
	}
	
	/**
	 * Throttles version checks. It returns true when no next time is stored, when the stored value
	 * is 0 or cannot be parsed, and when the current time is past it.
	 */
	public boolean need_req_version()
	{
		 String next_time_str = AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).get("hsh.req.version.time");
         if(next_time_str==null) return true;	  
         try{
        	 Long next_time  = Long.parseLong(next_time_str);
        	 if(next_time==null)   return true;
        	 if(next_time==0)      return true;
             // Until the stored time is reached, no new request is made.
             if(System.currentTimeMillis() <= next_time)  return false;
         }catch(Exception e){}
         return true;
	}
	
	public void save_req_version()
	{
		// The next allowed check is 1000*3600*12 = 43,200,000 ms, twelve hours, from now.
		Long  next_time = System.currentTimeMillis() +1000*3600*12;
		AppConfig.getAppConfig(FlowerApp.getInstance().getBaseContext()).set("hsh.req.version.time", String.valueOf(next_time));
	}
	 
    // 版本信息
	public void request_version()
	{
		// The throttle applies before any network call. A failed request does not reset it, so a
		// later call may retry.
		if(!need_req_version()) return ;
		
		ClientApi api = FlowerRestClient.create_retrofit().create(ClientApi.class);
		   Call<Version> call2 = api.get_new_version_info();
		   call2.enqueue(new Callback<Version>() {
		      @Override
		      public void onResponse(Call<Version> call, Response<Version> response) {
		         Version rs =response.body(); 
		         if(rs==null||!rs.isOk())
		         {
		        	 return ;
		         }
		         
		         // Only a successful reply is stored and moves the throttle window forward.
		         version = rs;
		         save_req_version();
		         // A newer server build starts a background download, but only if a download URL
		         // is given.
		         if(check_version(rs)==c_old_version)
		         {
		        	if(rs.downloadurl==null || rs.downloadurl.isEmpty()) return ;
		            DownloadService.startService(FlowerApp.getInstance().getApplicationContext(), rs.downloadurl, rs.file_size);
		         }
		         
		      }
		      @Override
		      public void onFailure(Call<Version> call, Throwable throwable) {
		  		 
		      }
		   });
	}
}

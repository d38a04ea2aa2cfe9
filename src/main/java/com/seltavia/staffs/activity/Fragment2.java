/*
 * Shows the personal-centre screen: it fills in the stored name, hides the header's back and right
 * buttons, and wires five rows so that each one starts its own activity. A background thread posts
 * the token and uid from the "Config" preferences to the "info" endpoint. On a SUCCESS reply it
 * hands commission, underway, previousprocess and avatar to myHandler as message 1. On the main
 * thread the handler fills three text views, keeps the commission for the commission row, and
 * calls addTask, whose AsyncTask downloads the avatar through decodeBitmap and sets it only if a
 * bitmap was decoded.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.bean.InfoBean;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.CircleImageView;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Fragment2 extends Fragment {

	private TextView mTxtHeaderName;//头部名称
	private Button mBtnRight;//右导航
	private ImageButton mBtnBack;//返回按钮
	private SharedPreferences mSharedPreferences;
	/**
	 * Starts as "0" but is overwritten in onActivityCreated by the stored name or its fallback
	 * text.
	 */
	public String mName = "0";
	/**
	 * This is the value sent to CommissionActivity; it changes only when message 1 arrives, so a
	 * tap before the info reply sends "0".
	 */
	public String mCommission =  "0";
	public CircleImageView mAvatar;//头像
	public String mToken;
	public String mUid;
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment attaches the returned view itself; every
		// findViewById in onActivityCreated depends on ids in this layout.
		return inflater.inflate(R.layout.activity_fragment_2, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so getView() returns the inflated layout for all the lookups
		// below.
		super.onActivityCreated(savedInstanceState);
		//初始化SharedPreferences
		mSharedPreferences = getActivity().getSharedPreferences("Config", Context.MODE_PRIVATE);
		// The fallback text stays on screen until a login has stored "name" in the same "Config"
		// file.
		mName = mSharedPreferences.getString("name", "请设置名称 ");
		TextView txtName =(TextView) getView().findViewById(R.id.tv_name);
		txtName.setText(mName);
		//初始化头标题
		mBtnBack = (ImageButton)getView().findViewById(R.id.header_btn_back);
		mBtnBack.setVisibility(View.GONE);
		mTxtHeaderName = (TextView)getView().findViewById(R.id.header_text_name);
		mTxtHeaderName.setText("个人中心");
		mBtnRight = (Button)getView().findViewById(R.id.header_btn_right);
		mBtnRight.setVisibility(View.GONE);
		//初始化头像
		mAvatar = (CircleImageView)getView().findViewById(R.id.img_avatar);
		
		/* 佣金 */
		RelativeLayout rl_item_1 = (RelativeLayout)getView().findViewById(R.id.rl_item_1);
		//添加佣金事件
		rl_item_1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("commission", mCommission);
				intent.setClass(getActivity().getBaseContext(), CommissionActivity.class);
				// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
				// non-activity context such as the base context used here.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
				getActivity().getBaseContext().startActivity(intent);
			}
		});
		
		/* 揭露事件 */
		RelativeLayout rl_item_2 = (RelativeLayout)getView().findViewById(R.id.rl_item_2);
		//添加揭露事件
		rl_item_2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getBaseContext(), RevelationActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
				getActivity().getBaseContext().startActivity(intent);
			}
		});
		
		/* 个人信息 */
		RelativeLayout rl_item_3 = (RelativeLayout)getView().findViewById(R.id.rl_item_3);
		//添加个人信息事件
		rl_item_3.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getBaseContext(), InfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
				getActivity().getBaseContext().startActivity(intent);
			}
		});
		
		/* 更改登录密码 */
		RelativeLayout rl_item_4 = (RelativeLayout)getView().findViewById(R.id.rl_item_4);
		//添加修改密码事件
		rl_item_4.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getBaseContext(), PwdActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
				getActivity().getBaseContext().startActivity(intent);
			}
		});
		
		/* 更多 */
		RelativeLayout rl_item_5 = (RelativeLayout)getView().findViewById(R.id.rl_item_5);
		//添加更多事件
		rl_item_5.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getBaseContext(), MoreActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
				getActivity().getBaseContext().startActivity(intent);
			}
		});
		
		/* 新开启一个线程 获取个人信息 */
		new Thread() {
			// The network call must stay off the main thread, so results reach the views only
			// through myHandler.
			public void run() {
				// 获取token uid
				mSharedPreferences = getActivity().getBaseContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
				// A missing token or uid becomes an empty string and is still sent; the server's
				// reply decides the outcome.
				mToken = mSharedPreferences.getString("token", "");
				mUid = mSharedPreferences.getString("uid", "");

				// 获取参数
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", mToken);
				map.put("uid", mUid);
				try {
					String path = AppManager.getApi() + "info";
					String result = HttpUtils.post(path,map);
					
					System.out.println("个人中心返回值============="+result);

					InfoBean user = new Gson().fromJson(result, InfoBean.class);

					// Any other code, and any exception from the post or the parse, sends no
					// message, so the views keep their layout values.
					if("SUCCESS".equalsIgnoreCase(user.getCode())){
						// 获取成功
						Message msgSucc = myHandler.obtainMessage();
						// Message 1 is the only case that handleMessage acts on.
						msgSucc.what = 1;
						Bundle b = new Bundle();
						b.putString("commission", user.getCommission());
						b.putString("underway", user.getUnderway());
						b.putString("previousprocess", user.getPreviousprocess());
						b.putString("avatar", user.getAvatar());
						msgSucc.setData(b);
						myHandler.sendMessage(msgSucc);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Created with the no-argument constructor while the fragment is built on the main thread, so
	 * handleMessage runs there and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	        // The fragment has left its activity (the user moved on before the answer), and its
	        // view is gone with it: nothing is shown.
	        if (getActivity() == null) {
	            return;
	        }
	        switch (msg.what) {
	        case 1:
	            // 获取成功,更新佣金
	        	TextView tvListCommission = (TextView)getView().findViewById(R.id.tv_list_commission);
	        	TextView tvListUnderway = (TextView)getView().findViewById(R.id.tv_list_underway);
	        	TextView tvListPreviousprocess = (TextView)getView().findViewById(R.id.tv_list_previousprocess);
	        	Bundle b = msg.getData();
	        	tvListCommission.setText(b.getString("commission"));
	        	// Keeping the fetched value here means the commission row's next tap passes it on
	        	// instead of "0".
	        	mCommission = b.getString("commission");
	        	tvListUnderway.setText(b.getString("underway"));
	        	tvListPreviousprocess.setText(b.getString("previousprocess"));
	        	// The avatar URL is the old API base, a slash, and the relative path from the
	        	// reply.
	        	addTask(AppManager.getOldApi()+"/"+b.getString("avatar"));
	            break;
	        }
	    }
	};
	
	/**
	 * 在后台下载头像，下载完成后显示到界面上
	 * @param imgUrl
	 */
	public void addTask(String imgUrl){
		// 创建一个任务
		AsyncTask<String,Void,Bitmap> task = new AsyncTask<String,Void,Bitmap>(){
	
			/*
			 *这个方法用来在后台执行，会自动被切换到子线程中执行
			 *子线程一旦这个方法执行完毕，系统会自动将返回的Bitmap类发给   onPostExecute() 
			 *方法，所以要将这里跟新的UI直接放到   onPostExecute() 方法中去
			 *因此这时候这个方法的意义更像下载数据
			 *onPostExecute() 意义就更像这下载数据后跟新UI
			 */
			@Override
			protected Bitmap doInBackground(String... params) {
				/*
				 * 这里的参数是图片地址，这个参数会传递给  doInBackground() 方法
				 * 这个方法的返回值是Bitmap类型会直接传递给 onPostExecute() 方法的 
				 * 需要注意 doInBackground() 在子线程执行， onPostExecute() 在主线程执行
				 */
				return decodeBitmap(params[0]);
			}
	
			@Override
			protected void onPostExecute(Bitmap result) {
				//设置上
				if(result!=null){
					// A null result, from a failed download or undecodable data, leaves the
					// current avatar in place.
					mAvatar.setImageBitmap(result);
				}
				
			}	
		};
		// imgUrl becomes params[0] in doInBackground; the resulting bitmap then reaches
		// onPostExecute on the main thread.
		task.execute(imgUrl);
	}
	/**
	 * 将地址转换为Bitmap类用来显示到UI上面去
	 * @param imageURI
	 * @return
	 */
	private Bitmap decodeBitmap(String imageURI) {
		/*
		 * 返回的Bitmap会传递到主线程中显示到界面上
		 */
		Bitmap bitmap = null;
		URL url = null;
		try {
			url = new URL(imageURI);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// try-with-resources closes the stream after decoding; an IOException is printed, and
		// bitmap stays null.
		try (InputStream in = url.openStream()) {
			// decodeStream returns null when the bytes are not an image it can decode.
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}

	/**
	 * These lifecycle overrides only call the superclass and add no behavior.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
}

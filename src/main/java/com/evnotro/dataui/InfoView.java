/*
 * Shows one saved city record passed in the intent under "citydata", and lets the user edit it and
 * save the changes to the local store and Bmob, or delete it after a confirm dialog. onCreate
 * reads the record and the current user and starts a Bmob fetch of the matching Data object. init
 * then binds the views and the shared click handler and fills the read-only text. editMode records
 * whether the edit layout is showing, and the back key uses it to decide between finishing at once
 * and asking to save first. Umeng analytics is told of each resume and pause.
 */
package com.evnotro.dataui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.GetListener;

import com.evnotro.beans.Data;
import com.evnotro.beans.User;
import com.evnotro.datamag.CityData;
import com.evnotro.datamag.DataMag;
import com.evnotro.slidingmenu.MySlidingMenu;
import com.evnotro.util.OtherUtil;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.umeng.analytics.MobclickAgent;

public class InfoView extends Activity implements android.view.View.OnClickListener {
	
	/**
	 * Record passed in by the caller. getId() keys the local store and getDataID() keys the Bmob
	 * object, and every display, save and delete path reads from it.
	 */
	private CityData oldCityData;
	DataMag dataMag=null;
	public Data imageData;
	/**
	 * 0 means the read-only view and 1 means the edit fields are showing. onKeyDown reads it to
	 * choose between finishing and showing a save prompt.
	 */
	private int editMode=0;
	private TextView i_ttr,i_tinfo,i_tphone,i_dateTime,i_updateTime;
	private EditText edtr,edinfo,edphone;
	private ImageView image;
	private Button i_balter,save,can,delet;
	private ImageButton editor_but,editor_ok;
	private LinearLayout layout,editView;
	/**
	 * Rebuilt on every click in onClick. The back-key save prompt uses whichever builder the last
	 * click created.
	 */
	private NiftyDialogBuilder dialogBuilder;
	User user=new User();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom-title feature must be requested before setContentView, and setFeatureInt must
		// come after it, or the title layout is not applied.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.info_title);
		user=BmobUser.getCurrentUser(this, User.class);
		dataMag=new DataMag(InfoView.this);
		// The intent must carry this extra, since getImageData and init both dereference
		// oldCityData.
		oldCityData=(CityData) getIntent().getSerializableExtra("citydata");
		
		getImageData();
		Log.i("属性",oldCityData.getDataID()+"******");
		Log.i("属性",oldCityData.getTerminus()+"******");
		// init ends in showData, so the text views are filled only after every view has been
		// found.
		init();
		
		new MySlidingMenu(this);//返回左菜单按钮设置
		
		
	}
	 /**
	    * 初始化控件
	    */
	private void init(){
		i_ttr=(TextView) findViewById(R.id.i_tr);
		i_tinfo=(TextView) findViewById(R.id.i_info);
		i_tphone=(TextView) findViewById(R.id.i_phone);
		i_dateTime=(TextView) findViewById(R.id.i_dateTime);
		i_updateTime=(TextView) findViewById(R.id.i_up_dateTime);
		edtr=(EditText) findViewById(R.id.i_edtr);
		edinfo=(EditText) findViewById(R.id.i_edinfo);
		edphone=(EditText) findViewById(R.id.i_edphone);
		image=(ImageView) findViewById(R.id.i_image);
		layout=(LinearLayout) findViewById(R.id.layout);
		editView=(LinearLayout) findViewById(R.id.edit_view);
		i_balter=(Button) findViewById(R.id.i_alter);
		save=(Button) findViewById(R.id.i_save);
		can=(Button) findViewById(R.id.i_can);
		delet=(Button) findViewById(R.id.i_delet);
		editor_but=(ImageButton) findViewById(R.id.but_editor);
		editor_ok=(ImageButton) findViewById(R.id.but_editor_ok);
		i_balter.setOnClickListener(this);
		save.setOnClickListener(this);
		can.setOnClickListener(this);
		delet.setOnClickListener(this);
		editor_but.setOnClickListener(this);
		editor_ok.setOnClickListener(this);
		image.setOnClickListener(this);
		showData();
	}
	
	/**
	 * Starts an asynchronous Bmob fetch of the Data whose object id is the record's DataID, then
	 * returns whatever imageData holds at the moment of the call. That value is set by the
	 * onSuccess of an earlier fetch.
	 */
	private Data getImageData(){
		
		BmobQuery<Data> query=new BmobQuery<Data>();
		query.getObject(this, oldCityData.getDataID(), new GetListener<Data>() {
			
			@Override
			public void onSuccess(Data object) {
				
				imageData=object;
			}
			
			@Override
			public void onFailure(int code, String msg) {
				
			}
		});
		return imageData;
		
	}
	
	@Override
	public void onClick(View v) {
		
		dialogBuilder = new NiftyDialogBuilder(this,R.style.dialog_untran);
		Effectstype effect;
		switch (v.getId()) {
		case R.id.i_image://设置点击显示大图
			// the query is asynchronous, so the data may not have arrived yet
			Data data=getImageData();
			// Both checks are needed: the fetch may not have finished, and a Data object may have
			// no image. The thumbnail loads at 480 by 800 into the same image view.
			if(data!=null && data.getImage()!=null)
				data.getImage().loadImageThumbnail(this, image, 480, 800);
			break;
		// Swaps to the edit layout, sets editMode so that back asks to save, and preloads the
		// fields with the current values. This case does the same as the but_editor case.
		case R.id.i_alter://点击修改
			showView();
			editMode=1;
			edtr.setText(oldCityData.getTerminus());
			edinfo.setText(oldCityData.getInfo());
			edphone.setText(oldCityData.getPhone());
			showEditor();
			break;
		case R.id.i_save://点击保存
			
			// Sends the original record together with the edited text. Unlike the back-key save
			// path, this neither calls upCityData nor finishes the activity.
			DataMag.saveTOBmob(this,oldCityData ,edtr.getText().toString(),edinfo.getText().toString(),
					edphone.getText().toString());
			
			break;
			
		case R.id.i_can://点击取消
			finish();
			break;
		case R.id.i_delet://删除当前记录
			effect = Effectstype.Fliph;
			
			dialogBuilder
            .withTitle(new OtherUtil(this).getResString(R.string.delet))
            .withTitleColor("#FFFFFF")
            .withDividerColor("#11000000")
            .withMessage(R.string.dialog_del_message)
            .withMessageColor("#FFFFFF")
            .withIcon(getResources().getDrawable(R.drawable.icon))
            .isCancelableOnTouchOutside(true)
            .withDuration(700)
            .withEffect(effect)
            .withButton1Text("OK")
            .withButton2Text("Cancel")
            .setCustomView(R.layout.custom_view,v.getContext())
            .setButton1Click(new View.OnClickListener() {
				
				// Deletes from the local store by id, then from Bmob by DataID, then closes the
				// screen.
				@Override
				public void onClick(View v) {
					dataMag.deletData(oldCityData.getId());
					DataMag.deletToBmob(InfoView.this,oldCityData.getDataID() );//删除Bmob数据
					InfoView.this.finish();
					dialogBuilder=null;
				}
			})
            .setButton2Click(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Cancel closes the whole screen, not just the dialog.
					InfoView.this.finish();
					dialogBuilder=null;
				}
			}).show();
			
			
			
			break;
			
		case R.id.but_editor:
			showView();
			editMode=1;
			edtr.setText(oldCityData.getTerminus());
			edinfo.setText(oldCityData.getInfo());
			edphone.setText(oldCityData.getPhone());
			showEditor();
			break;
		case R.id.but_editor_ok://保存修改
			
			DataMag.saveTOBmob(this,oldCityData , edtr.getText().toString(),edinfo.getText().toString(),
					edphone.getText().toString());
			break;
		default:
			break;
		}
		
	}
	
	public void showEditor(){//显示编辑按钮
		editor_but.setVisibility(View.GONE);
		editor_ok.setVisibility(View.VISIBLE);
		
	}
	public void showData(){
		
		i_ttr.setText(this.oldCityData.getTerminus());
		i_tinfo.setText(oldCityData.getInfo());
		i_tphone.setText(oldCityData.getPhone());
		i_dateTime.setText(new OtherUtil(this).getResString(R.string.create_to)+oldCityData.getDateTime());
		i_updateTime.setText(new OtherUtil(this).getResString(R.string.updata_to)+oldCityData.getUpdata_time());
		
	}
	
	/**
	 * Hides the read-only text and the modify and delete buttons, and shows the edit fields and
	 * their button rows. No method in this class switches back, so edit mode lasts until the
	 * activity ends.
	 */
	private void showView(){
		i_ttr.setVisibility(View.GONE);
		i_tinfo.setVisibility(View.GONE);
		i_tphone.setVisibility(View.GONE);
		edtr.setVisibility(View.VISIBLE);
		edinfo.setVisibility(View.VISIBLE);
		edphone.setVisibility(View.VISIBLE);
		i_balter.setVisibility(View.GONE);
		delet.setVisibility(View.GONE);
		layout.setVisibility(View.VISIBLE);
		editView.setVisibility(View.VISIBLE);
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try{
				// In edit mode the back key shows a save prompt instead of leaving. editMode is
				// reset to 0 once the prompt is shown, so a second back press finishes directly.
				if(editMode==1){
					Effectstype effect = Effectstype.Fliph;
					
					dialogBuilder
		            .withTitle(new OtherUtil(this).getResString(R.string.save))
		            .withTitleColor("#FFFFFF")
		            .withDividerColor("#11000000")
		            .withMessage(R.string.issave)
		            .withMessageColor("#FFFFFF")
		            .withIcon(getResources().getDrawable(R.drawable.icon))
		            .isCancelableOnTouchOutside(true)
		            .withDuration(700)
		            .withEffect(effect)
		            .withButton1Text("OK")
		            .withButton2Text("Cancel")
		            .setCustomView(R.layout.custom_view, this)
		            .setButton1Click(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// Builds a fresh CityData from the edited fields for the local update,
							// keeping the id, DataID and old update time. The Bmob save below
							// still receives the original record, with the new text passed
							// separately.
							CityData coldCityData=new CityData();//保存修改
							coldCityData.setId(oldCityData.getId());
							coldCityData.setTerminus(edtr.getText().toString());
							coldCityData.setInfo(edinfo.getText().toString());
							coldCityData.setPhone(edphone.getText().toString());
							coldCityData.setDataID(oldCityData.getDataID());
							coldCityData.setUpdata_time(oldCityData.getUpdata_time());
							DataMag.upCityData(coldCityData);
							DataMag.saveTOBmob(InfoView.this,oldCityData,edtr.getText().toString(),edinfo.getText().toString(),
									edphone.getText().toString());
							
							InfoView.this.finish();
						}
					})
		            .setButton2Click(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							InfoView.this.finish();
							dialogBuilder=null;
						}
					}).show();
					editMode=0;
				}else{
					finish();
				}
				
				
			}catch(Exception e){
				
				e.printStackTrace();
				
			}
			
			 // The back key is consumed whether finish ran or a dialog opened.
			 return true;
}
		return true;
		
	}
	
	 @Override
	    public void onResume() {
	        super.onResume();
	        // Umeng expects paired onResume and onPause calls for each activity so it can measure
	        // time on screen.
	        MobclickAgent.onResume(this);
	    }
	    @Override
	    public void onPause() {
	        super.onPause();
	        MobclickAgent.onPause(this);	        
	    }
	@Override
	protected void onStop() {
		super.onStop();
		// The activity is finished whenever it stops being visible, so it does not stay in the
		// back stack.
		finish();
	}
	
	}

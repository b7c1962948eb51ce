/*
 * Holds one chat message as public fields, each with a starting value, plus voice-recording state
 * (playing seconds, upload flag, local file, recorder status). The object is Serializable and
 * extends Node. The no-argument constructor passes 0 to Node, and the other passes
 * keep_activity_count through unchanged. setTs writes the inherited ts field.
 */
package com.galsarex.imv2;

import com.galsarex.obj_class.Node;
import com.galsarex.obj_class.Profile;
import com.ed.mvc.type.RecorderStatus;

import java.io.File;
import java.io.Serializable;

public class IMV2_MessageInfo extends Node implements Serializable{
	public IMV2_UserInfo udata=new IMV2_UserInfo();
	public String owner="";
	public String sender="0";
	public String friend_id="";
	public String msg="";
	public String msg_id="";
	public String msgtype="";
	public String msg_extradata="";
	/**
	 * temp_key starts null while the other String fields start empty, so code reading it must
	 * check for null.
	 */
	public String temp_key=null;
	public String reallyPhoto="";//传真实的图片路径
	
	public byte[] iconByte=null;
	public int msg_state=0;
	public int msg_type=1;
	public int icon_resid=0;
	public int second=0;
	public Profile friendProfile;
	public int playingsecond=-1;//读秒
	public boolean isUploading=false;
	public File localRecorder;
	public RecorderStatus recorderStatus=RecorderStatus.STOP;
	public IMV2_MessageInfo(){
		super(0);
	}
	public IMV2_MessageInfo(long keep_activity_count){
		super(keep_activity_count);
	}
	 public void setTs(long ts){
		 this.ts=ts;
	 }
}

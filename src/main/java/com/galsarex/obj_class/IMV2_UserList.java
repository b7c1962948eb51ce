package com.galsarex.obj_class;

//放IM傳來的最近交談列表
public class IMV2_UserList extends RevNode{
	public String id					="";//對方的ID//用此ID與對方交談
	public String fid					="";
	public String name					="";    //對方的NickName
	public String msg					="";  //上一筆傳話的內容
	public String photo     			="";//對方的大頭照
	public String sex=""; //對方的性別
	public String address=""; //城市
	public String user_job=""; //工作資訊
	public int status=0; //用戶是否在線上
	
	//msg_type  使用者在交談時暗示的訊息
	public int msg_type = 1;
	public Profile friendProfile;
	public int vip_level=0;
	public int age = 18;	//age
	public int isOpen=0;        //user是否開啟對談
	public int close_by_user=0;
	public int msg_state;		//是否能發話

	public IMV2_UserList(){

    }

	/**
	 * Takes milliseconds as given, unlike the seconds constructor below.
	 */
	public void setTS(long time){
		ts=time;
	}

	/**
	 * t is in seconds. super stores it raw, then ts is replaced with t*1000 to match RevNode's
	 * millisecond ts, e.g. 1500 becomes 1500000.
	 */
	public IMV2_UserList(long t){
		super(t);
		ts=t*1000;
	}
	
	
}  //class end

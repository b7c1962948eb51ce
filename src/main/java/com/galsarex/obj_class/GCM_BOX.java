/*
 * Serializable bundle of message fields. Action starts at 1, img, tno and rno start null, and the
 * other strings start at "".
 */
package com.galsarex.obj_class;

import java.io.Serializable;

public class GCM_BOX implements Serializable {
    public boolean isRelation=false;
    public int action=1;
	public int notify_id =0;
	public String title	="";
	public String msg	="";
	public String umsg	="";
	public String img=null;
	public String msgType="";
	public String key="";
	public String tno=null;
	public String rno=null;
}

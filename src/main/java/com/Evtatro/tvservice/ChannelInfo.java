/*
 * Holds one channel's tuning, stream and service parameters as public mutable fields with no
 * behaviour. Audio and subtitle details sit in arrays next to an index field each.
 */
package com.Evtatro.tvservice;

class ChannelInfo {
	
	public int ts_id;	
	public int major;
	public int minor;
	public int Video_pid;
	public int aud_Index;
	public String[] aud_langArray;
	public int[] aud_typeArray;
	public int[] aud_pidArray;
	public int sub_Index;
	public String[] sub_langArray;
	public int[] sub_pidArray;
	public int[] composition_page_idArray;
	public int[] ancillary_page_idArray;
	public int Audio_pid;
	public int b_free_ca;
	public int freq;	
	public int ServiceId;
	public int Audio_Type;
	public int Video_Type;	
	public int network_id;
	public int PmtId;
	public int lcn;
	
}

package com.evnotro.OtherFlag;

/**
 * 
 * 此类为全局变量，可以相互传递
 *
 */
public class Flag {
//	StartStep=0(没有启动）,1（默认，进入自动搜索查找模式）,2(启动结果点击事件)
// ,3（燃气检索计算，蜂鸣报警）,4（发送短信，发送邮件，上传图片，保存地点数据页面），5（需要查找而不直接跳转到数据页面），6（页面搜索）
	public static int flag = 0;//步骤

	/**
	 * All fields here are static, so they live only as long as the process; a restart sets every
	 * one back to its initial value.
	 */
	public static int infoShowFlag = 0;//出现的数据页面，0初始，1为sql数据，2为网络数据

	public static int sqlID = 0;		//保存SQL数据 ID

	public static int flashFlag = 0;// 闪烁标记，0为true，1为false

	public static int is_login	= 0;
	
	public static boolean updata=false;//保存提交标记的真假
}

package com.xu.ydjyapp.config;

/**
 * 定义一些常量的类
 *
 */
public class AppConstants {
	
	//默认的flag
	public static String defaultFlag = "1"; 
}

package com.norterel.android.jgxcore;

public class JNIDialog {
	public JNIDialog(JNIApp app) {}
	public void alert(String message, String title) {}
	public int confirm(String title, String text1, String text2) { return 0; }
	public String prompt(String title, String message, String text1, String text2) { return null; }
	public int menu(String title, Object[] items, String cancelbtn) { return -1; }
	public int login(String title, String pwdlabel, String uidlabel, Object[] olddata, String btn1, String btn2) { return 0; }
	public int pickDate(String title, int[] date, int maxyear, int maxmonth, int maxday, int minyear, int minmonth, int minday) { return 0; }
	public int pickTime(String title, int[] time) { return 0; }
	public void showProgressDialog(String text, int max) {}
	public void setProgressValue(int value) {}
	public void dimissProgressDialog() {}
	public void openWebDialog(String url) {}
	public void openFile() {}
	public void startLineInput(int returnkeytype, String text1, String defval, String text2) {}
	public void stopLineInput() {}
	public void hoverEditStart(String text, int x, int y, int w, int h, int px, int py, int cursor, int fontsize,
			int minheight, int password, int alignh, int alignv, int multiline, int buttontype, int autoresize,
			int maxlines, int emoji, int returnkeytype, int limit, int selectall, float r, float g, float b, float a) {}
	public String hoverEditEnd(int[] content) { return null; }
	public void hoverAdjustPos(int x, int y) {}
	public void hoverSetText(String text, int next) {}
}

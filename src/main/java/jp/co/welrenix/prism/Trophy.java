package jp.co.welrenix.prism;

class Trophy
{
	// One flag per trophy, as many as R.string.title1 ... title88 name.
	final static int NUM=88;

	boolean[] get_flag=new boolean[NUM];

	void add(int n)
	{
		get_flag[n]=true;
	}
}

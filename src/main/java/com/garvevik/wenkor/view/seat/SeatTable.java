/*
 * Splits a whole layout string on ';' into SeatRow objects, passing each its index as y, and
 * records the longest row length including "_" cells, which SeatView uses to size seats.
 */
package com.garvevik.wenkor.view.seat;

import java.util.ArrayList;
import java.util.List;

public class SeatTable {
	private List<SeatRow> rows;
	private int maxRowSize = 0;
	
	/**
	 * 设置座位表定义，该对象代表真实座位表
	 * @param define 定义字符串，用于自动设置座位属性。
	 * 具体定义方式请见SeatRow类中的介绍
	 */
	public void setDefine(String define){
		String[] defines = define.split(";");
		rows = new ArrayList<SeatRow>(defines.length);
		// Reset so that a second setDefine does not keep the old maximum.
		maxRowSize = 0;
		
		int y = 0;
		for(String d : defines){
			SeatRow row = new SeatRow(d, y++);
			rows.add(row);
			if(row.size() > maxRowSize)
				maxRowSize = row.size();
		}
	}
	
	/**
	 * 获得座位表中最大一行的座位数量
	 * @return 最大一行的座位数量
	 */
	public int getMaxRowSize(){
		return maxRowSize;
	}
	
	/**
	 * 获得座位表中行数
	 * @return
	 */
	public int size(){
		return rows.size();
	}
	
	/**
	 * 获取座位表中第y排的座位信息
	 * @param y
	 * @return 第y排所有座位信息，包括空白处也算一个
	 */
	public SeatRow get(int y){
		return rows.get(y);
	}
}

package com.garvevik.wenkor.view.seat;

import java.util.ArrayList;
import java.util.List;

public class SeatRow{
	private List<SeatItem> items;
	private int row = -1;
	
	/**
	 * 构造一个SeatRow对象，该对象代表真实座位表中的一行
	 * @param define 定义字符串，如"id:row:column:status,_,id:row:column:status,id:row:column:status"
	 * @param y SeatItem中的二维数组的y坐标
	 */
	public SeatRow(String define, int y){
		String[] defines = define.split(",");
		items = new ArrayList<SeatItem>(defines.length);
		
		int x = 0;		
		
		for(String d : defines){
			// x counts every cell, blanks included, so it matches the drawing column.
			SeatItem seat = new SeatItem(d, x++, y);
			// The row label comes from the first real seat; a row made only of "_" keeps -1 and
			// gets no scale label.
			if(row == -1 && seat.getRow() != -1)
				row = seat.getRow();
			items.add(seat);
		}
		
		// seatNumber numbers only non-INVALID seats; for example "_,a:1:1:0,_,b:1:2:0" numbers
		// them 1 and 2.
		int seatNumber = 1;
		for(int i=0; i < items.size(); i++){
			SeatItem seatItem = items.get(i);
			if(seatItem.getStatus() != SeatItem.INVALID){
				seatItem.updateNameIfEmpty(y + "排" + seatNumber + "座");
				seatNumber++;
			}
		}
	}
	
	/**
	 * 获得座位数量
	 * @return 座位数量
	 */
	public int size(){
		return items.size();
	}
	
	/**
	 * 获得图像中第x个座位
	 * @param x
	 * @return 第x个座位，包括空白处也算一个
	 */
	public SeatItem get(int x){
		return items.get(x);
	}

	public int getRow() {
		return row;
	}
}

/*
 * Holds one cell of the seat grid, parsed from a colon-separated definition or the "_"
 * placeholder, with its grid coordinates, display name, row number and one of four status codes.
 * SeatRow creates these and may fill an empty name through updateNameIfEmpty; SeatView reads x and
 * y to place and hit-test cells and flips status between EMPTY and CHOSEN once onChoose allows it.
 */
package com.garvevik.wenkor.view.seat;

public class SeatItem {
	public final static int INVALID = -1;	// 不存在的座位
	public final static int EMPTY = 0;		// 座位为空且未被他人选择
	public final static int CHOSE = 1;		// 不允许操作的座位
	public final static int CHOSEN = 2;		// 座位为空但已被自己选择
	
	private String id = null;
	private String name = null;
	private int status = INVALID;
	private int row = -1;
	private int x, y;
	
	/**
	 * 构造一个SeatItem
	 * @param define 定义字符串，用于自动设置属性
	 * 	定义字符串格式:
	 *  单个座位: "id:row:column:status"; 空白座位: "_"
	 * @param x 所在的二维数组中的x坐标
	 * @param y 所在的二维数组中的y坐标
	 */
	public SeatItem(String define, int x, int y){
		if(define.equals("_")){
			id = "";
			name = "";
			status = INVALID;
		}else{
			// Needs four fields: fewer throws ArrayIndexOutOfBoundsException, and a non-numeric
			// row or status throws NumberFormatException; for example "a7:3:12:0" gives id "a7",
			// name "3排12座", row 3 and status EMPTY.
			String[] fields = define.split(":");
			id = fields[0];
			name = fields[1] + "排" + fields[2] + "座";
			row = Integer.parseInt(fields[1]);
			status = Integer.parseInt(fields[3]);
		}
		this.x = x;
		this.y = y;
	}
	
	/**
	 * 获得座位的名字
	 * @return
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * 获得座位的状态
	 * @return
	 */
	public int getStatus(){
		return status;
	}
	
	/**
	 * 设置座位的状态
	 * @param status
	 */
	public void setStatus(int status){
		this.status = status;		
	}
	
	/**
	 * 该座位是否可以选择
	 * @return 可以选择返回true，否则返回false
	 */
	public boolean onChoose(){
		if(status == INVALID || status == CHOSE)
			return false;
		if(status == EMPTY || status == CHOSEN)
			return true;
		
		return false;
	}

	public void updateNameIfEmpty(String name) {
		if(this.name.isEmpty())
			this.name = name;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getRow() {
		return row;
	}

	public String getId() {
		return id;
	}
}

package com.garvevik.wenkor.view.seat;

import java.util.List;

/**
 * 座位表更新监听器
 *
 */
public interface OnChangeListener {
	/**
	 * 更新时回调
	 * @param chosenSeat 目前已选择的SeatItem
	 */
	public void OnChange(List<SeatItem> chosenSeat);
}

/*
 * Holds one card read as a type tag and a payload, and serialises both into a JSON object; which
 * constructor is called decides the tag.
 */
package com.prinero.lndxclt;

import com.alibaba.fastjson.JSONObject;

/**
 * 读卡结果：type为读卡设备(idcard身份证，card1443为IC卡)，data为读到的内容
 */
public class ReadData {
	private String type;
	private Object data;

	public ReadData(JSONObject idcard) {
		this.type = "idcard";
		this.data = idcard;
	}

	public ReadData(String cardno) {
		this.type = "card1443";
		this.data = cardno;
	}

	public String toJson() {
		JSONObject obj = new JSONObject();
		obj.put("type", type);
		obj.put("data", data);
		return obj.toJSONString();
	}
}

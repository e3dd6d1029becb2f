package com.prinero.lndxclt;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class ReadDataTest {
	@Test
	public void saysWhichReaderReadWhat() {
		JSONObject ic = JSONObject.parseObject(new ReadData("A1B2C3").toJson());
		assertEquals("card1443", ic.getString("type"));
		assertEquals("A1B2C3", ic.getString("data"));
		JSONObject id = JSONObject.parseObject(new ReadData(JSONObject.parseObject("{\"idno\":\"110\"}")).toJson());
		assertEquals("idcard", id.getString("type"));
		assertEquals("110", id.getJSONObject("data").getString("idno"));
	}
}

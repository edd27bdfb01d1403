package com.dalrebex.crowdsource.data;

/**
 * One filter condition of a data dump: the item's property, an operator
 * (=, !=, &lt;, &lt;=, &gt;, &gt;=) and the value it is compared with.
 * It is sent to the server as JSON.
 */
public class FilterOp {

	private String property;
	private String operator;
	private String value;

	public FilterOp(String property, String operator, String value) {
		this.property = property;
		this.operator = operator;
		this.value = value;
	}
}

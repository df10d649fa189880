/*
 * A mutable holder that pairs the detail data, as rows of text maps, with the product list, as
 * plain HashMaps. It keeps the references it is given, so changes made through a getter or to the
 * lists passed in are seen by everyone holding them.
 */
package com.zentetix.miacore.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What PayPalPaymentActivity.parseJSONWithMultiProducts returns: the detail rows (one flat map)
 * and the products sold with the item.
 */
public class MultiProductObject {

	/**
	 * The rows use concurrent collection types and the products plain ones, so code reading both
	 * should not expect the same thread behaviour from each.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataArray;
	private ArrayList<HashMap<String, String>> productsArray;

	public MultiProductObject(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataArray,
			ArrayList<HashMap<String, String>> productsArray) {
		this.dataArray = dataArray;
		this.productsArray = productsArray;
	}

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getDataArray() {
		return dataArray;
	}

	public void setDataArray(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataArray) {
		this.dataArray = dataArray;
	}

	public ArrayList<HashMap<String, String>> getProductsArray() {
		return productsArray;
	}

	public void setProductsArray(ArrayList<HashMap<String, String>> productsArray) {
		this.productsArray = productsArray;
	}
}

/*
 * Pairs a fixed space number with the bean that space is working on; the bean is replaced each
 * time the space takes a new download.
 */
package com.welrerio.ge.bean;

/**
 * A download space of DownService, numbered from 1. It holds the bean it downloads, and keeps the
 * last one after it frees, so that a cancel can still name it.
 */
public class DownLoaderBean {
	/**
	 * DownService uses id - 1 as an array index, so ids must run from 1 to SPACE_COUNT.
	 */
	private final int id;
	private DownBean downBean;

	public DownLoaderBean(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public DownBean getDownBean() {
		return downBean;
	}

	public void setDownBean(DownBean downBean) {
		this.downBean = downBean;
	}
}

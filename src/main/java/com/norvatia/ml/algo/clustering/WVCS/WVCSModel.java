/*
 * Serializable holder for a list of website strings and a list of int-array vectors; the
 * no-argument constructor leaves both null.
 */
package com.norvatia.ml.algo.clustering.WVCS;

import java.io.Serializable;
import java.util.List;

public class WVCSModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private List<String> websites;
	
	private List<int[]> vectors;

	public WVCSModel() {
	}
	
	public WVCSModel(List<String> websites, List<int[]> vectors) {
		this.websites = websites;
		this.vectors = vectors;
	}

	public List<String> getWebsites() {
		return websites;
	}
	public List<int[]> getVectors() {
		return vectors;
	}

}

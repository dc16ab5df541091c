package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request, which no registry here serves: built empty by its
 * Builder.
 */
public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}

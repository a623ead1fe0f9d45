/*
 * A holder that cannot be instantiated. It re-exports the generated styleable array so views look
 * up their attributes by the documented indices.
 */
package com.ellelor.iglucopro;

/**
 * The app's custom view attributes as the views read them.
 */
public final class AttrResources {

	private AttrResources() {
	}

	public static final class Styleables {

		private Styleables() {
		}

		/** res/values/attrs.xml: 0 centerColor, 1 radius, 2 ringBgColor, 3 ringColor, 4 strokeWidth. */
		public static final int[] TasksCompletedView = R.styleable.TasksCompletedView;
	}
}

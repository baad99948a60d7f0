/*
 * Scores a string against an input found inside it, turning characters into one weighted number.
 * Scores can then be sorted ascending while a parallel string array stays in step.
 */
package com.renlelia.qixin.utils;

/**
 * 字符串相似度匹配
 */
public class SimilarityMatch {
	/**
	 * 计算匹配度，按从左到右的位置加权
	 */
	public static double matchDegree(String input, String str1) {
		int index = str1.indexOf(input);
		int[] degree = new int[str1.length()];
		// 转化向量
		for (int i = 0; i < index; i++) {
			degree[i] = str1.charAt(i);
		}
		for (int i = index; i < str1.length(); i++) {
			int m = i - index;
			if (m < input.length()) {
				// Because input sits at index, these differences are always 0, and only characters
				// outside the match carry weight.
				degree[i] = str1.charAt(i) - input.charAt(i - index);
			} else {
				degree[i] = str1.charAt(i);
			}
		}

		// 计算相似度
		double de = 0;
		// 计算算法，是一种加权算法，权值是100的指数
		for (int i = 0; i < degree.length; i++) {
			if (index == 0) {
				// For example, input "ab" in "abc" gives degree [0,0,99] and weights 0, 0 and
				// pow(0.01,0)=0.01, so the score is 0.99.
				de += degree[i] * pow(0.01, i - input.length());
			} else if (i < input.length() + index) {
				// Each character up to the end of the match shifts the score two decimal places;
				// input "b" in "ab" gives 97, then 9700.
				de = 100 * de + degree[i];
			} else {
				de += degree[i] * pow(0.01, i - input.length());
			}
		}
		return de;
	}

	/**
	 * 返回 x0 的 p+1 次幂，p 为负数时返回 0
	 */
	public static double pow(double x0, int p) {
		double x = x0;
		if (p < 0) {
			x = 0;
		} else if (p == 0) {
			x = x0;
		} else {
			double tmp = x0;
			for (int i = 0; i < p; i++) {
				x = x * tmp;
			}
		}
		return x;
	}

	/**
	 * 按相似度从小到大排序，同时调整对应的字符串
	 */
	public static double[] insertSort(double[] a, String[] b) {
		for (int i = 1; i < a.length; i++) {
			// Swaps a and b together, so b needs at least a.length entries; both arrays are sorted
			// in place.
			for (int j = i; j > 0 && a[j] < a[j - 1]; j--) {
				double temp = a[j - 1];
				String temp2 = b[j - 1];
				a[j - 1] = a[j];
				b[j - 1] = b[j];
				a[j] = temp;
				b[j] = temp2;
			}
		}
		return a;
	}
}

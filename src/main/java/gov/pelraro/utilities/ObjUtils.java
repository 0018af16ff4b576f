package gov.pelraro.utilities;

import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

public class ObjUtils {
	public static boolean eq(Object objl, Object objr) {
		boolean isEq;
		// Identical references, including two nulls, count as equal.
		if (objl == objr) {
			isEq = true;
		}
		else {
			if (objl == null || objr == null) {
				isEq = false;
			}
			else {
				isEq = objl.equals(objr);
			}
		}
		return isEq;
	}
	
	/**
	 * Convenience method for comparing whether two Intents contain all the same data. This checks action, flags,
	 * categories, type, data, component, package and the extras Bundle.
	 */
	public static boolean same(Intent intentl, Intent intentr) {
		boolean isSame;
		if (intentl == intentr) {
			isSame = true;
		}
		else if (intentl == null || intentr == null) {
			isSame = false;
		}
		else if (eq(intentl.getAction(), intentr.getAction()) == false) {
			isSame = false;
		}
		else if (intentl.getFlags() != intentr.getFlags()) {
			isSame = false;
		}
		else if (eq(intentl.getCategories(), intentr.getCategories()) == false) {
			isSame = false;
		}
		else if (eq(intentl.getType(), intentr.getType()) == false) {
			isSame = false;
		}
		else if (eq(intentl.getData(), intentr.getData()) == false) {
			isSame = false;
		}
		else if (eq(intentl.getComponent(), intentr.getComponent()) == false) {
			isSame = false;
		}
		else if (eq(intentl.getPackage(), intentr.getPackage()) == false) {
			isSame = false;
		}
		else {
			// The extras must contain the same keys with equal values.
			Bundle extl = intentl.getExtras();
			Bundle extr = intentr.getExtras();
			// Two missing extras Bundles match, but a null Bundle never matches an empty one.
			if (same(extl, extr)) {
				isSame = true;
			}
			else {
				isSame = false;
			}
		}
		return isSame;
	}
	
	/**
	 * Convenience method for comparing whether two Bundles contain all the same data. 
	 */
	public static boolean same(Bundle bundlel, Bundle bundler) {
		boolean isSame;
		if (bundlel == bundler) {
			isSame = true;
		}
		else if (bundlel == null || bundler == null) {
			isSame = false;
		}
		else if (bundlel.size() != bundler.size()){
			isSame = false;
		}
		else {
			Set<String> keysl = bundlel.keySet();
			isSame = true;
			for (String key: keysl) {
				if (bundler.containsKey(key) == false) {
					isSame = false;
					break;
				}
				else {
					Object objl = bundlel.get(key);
					Object objr = bundler.get(key);
					// Values are compared with equals(), so array values match only when they are
					// the same instance.
					if (eq(objl, objr) == false) {
						isSame = false;
						break;
					}
				}
			}
		}
		return isSame;
	}
}

/*
 * Rewrites an HTML response so that src attributes pointing at the game server load bundled local
 * assets instead. Only paths listed in localResources are rewritten; all other src values are left
 * as they are.
 */
package com.ralnevan.android.sphybrid.utils;

import android.net.Uri;

import com.ralnevan.android.sphybrid.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {
	public static String gameServerHost = "http://"+AppConfig.getGameServer();
	public static String assetsPath= "file:///android_asset/sphybrid/cn/pre_install/";
	public static List<String> localResources;
	static {
		localResources = new ArrayList<String>();
		localResources.add("/img/ninja.jpg");
		localResources.add("/swf/278.swf");
		localResources.add("/js/test.js");
	}

	public static String getResourcePath(String response) {
		// Matches src="<host>... up to the first quote, '>' or whitespace, so the match ends with
		// that delimiter character.
		Pattern pattern = Pattern.compile("src(\\s*)=(\\s*)\""+gameServerHost +"(.*?)(\"|>|\\s+)", Pattern.CASE_INSENSITIVE);
		Matcher matcher =pattern.matcher(response);
		String newResponse = response;
		while(matcher.find()){
			String src = matcher.group();
			Uri uri = Uri.parse(src.substring(src.indexOf("http"), src.length()-1));
			if(localResources.contains(uri.getPath())){
				String localSrc = src.replace(gameServerHost, assetsPath);
				// String.replace swaps every occurrence of this exact src text in the response,
				// not just this match.
				newResponse = newResponse.replace(src,localSrc);
			}
			
		}
		return newResponse;
	}
	
}

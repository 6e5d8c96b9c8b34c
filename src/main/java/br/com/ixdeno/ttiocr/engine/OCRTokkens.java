/*
 * Counts how often each digit group appears in OCR lines. addToken keeps only digits and spaces,
 * maps the filtered line to its image and adds one per whitespace-separated group, so "NF 123 456
 * 123" gives 123 twice and 456 once.
 */
package br.com.ixdeno.ttiocr.engine;

import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class OCRTokkens {

	private Hashtable<String, Integer> tokenscounter;
	private Hashtable<String, BufferedImage> tokensimage; 
	private Hashtable<String, String> tokens;
	
	
	
	
	public OCRTokkens() {
		super();
		this.tokenscounter = new Hashtable<String, Integer>();
		this.tokensimage = new Hashtable<String, BufferedImage>();
		this.tokens = new Hashtable<String, String>();
	}

	public void addToken(String type, String token, BufferedImage image){
		try{
			// A null token throws here and is printed by the catch, as is any later exception.
			if (token.isEmpty()){
				return;
			}
			token = new String(token.getBytes(), "UTF-8");
			// keep only digits and spaces
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<token.length(); i++){
				char ch = token.charAt(i);
				if (Character.isDigit(ch) || ch == ' '){
					sb.append(ch);
				}
			}
			String line = sb.toString();
			// A filtered line that is seen again keeps only the latest image.
			this.tokensimage.put(line, image);
			StringTokenizer tokenizer = new StringTokenizer(line);
			while(tokenizer.hasMoreElements()){
				String tokenutf = tokenizer.nextToken();
				Integer counter = this.tokenscounter.get(tokenutf);
				if (counter == null){
					counter = 1;
				}else{
					counter = counter+1;
				}
				this.tokenscounter.put(tokenutf, counter);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}	
	
	
	/**
	 * Returns the live counting table that addToken updates.
	 */
	public Hashtable<String, Integer> getTokenscounter() {
		return tokenscounter;
	}
	public void setTokenscounter(Hashtable<String, Integer> tokenscounter) {
		this.tokenscounter = tokenscounter;
	}
	
	public Hashtable<String, String> getTokens() {
		return tokens;
	}
	public void setTokens(Hashtable<String, String> tokens) {
		this.tokens = tokens;
	}
	
	
}

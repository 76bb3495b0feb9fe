/*
 * Holds a named collection of level data packages alongside a separate list of strings. Each list
 * is filled by its own add call, and both are read back by index.
 */
package com.selrovia.fingerrunner2lite;

import java.util.ArrayList;

/**
 * The level pack contains several level data packages
 */
public class LevelPackage {

		private ArrayList<LevelDataPackage> pack;
		private ArrayList<String> packedSource;
		private String name;
		
		public LevelPackage(String n){
			pack = new ArrayList<LevelDataPackage>(); 
			packedSource = new ArrayList<String>();
			name = n;
		}
		
		public LevelDataPackage getLevel(int i){
			return pack.get(i);
		}
		
		public int getSize(){
			return pack.size();
		}
		
		public String getName(){
			return name;
		}
		
		public void add(LevelDataPackage item){
			pack.add(item);
		}
		
		/**
		 * The string list grows independently of the level list, so nothing ties the index of a
		 * string to the index of a level.
		 */
		public void addPackedSource(String s){
			packedSource.add(s);
		}
		
		public String getPackedSource(int i){
			return packedSource.get(i);
		}
		
}

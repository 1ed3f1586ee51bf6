package vq.server;

import java.util.StringTokenizer;

import vq.utils.kllist;

/**
 * The filter servlets named by the filter of an alias or a file type, in the order they run. The
 * names are separated by commas or spaces; each is a servlet alias (starting with "/") or a class.
 */
class filterlist extends kllist{
filterlist(String filter){
  StringTokenizer st=new StringTokenizer(filter,", ");
  while(st.hasMoreTokens())addData(st.nextToken());
  }
}

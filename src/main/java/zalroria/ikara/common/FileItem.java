/*
 * A name and integer pair whose toString returns only the name, so anything rendering it as text
 * shows the name.
 */
package zalroria.ikara.common;

final class FileItem
{
	final FileExplore explore;
	
	 public String name;
     
     public int value;
     
     /**
      * The Integer is unboxed into value, so passing null throws NullPointerException.
      */
     public FileItem(FileExplore fileExplore, String s, Integer val)
     {
        super();
    	 explore = fileExplore;
        name = s;
        value = val;
    }
    
     public final String toString()
     {
        return name;
    }
}

package zalroria.ikara.common;

/**
 * Entry with a display name and an integer value. toString returns the name.
 */
final class FileItem
{
	final FileExplore explore;
	
	 public String name;
     
     public int value;
     
     public FileItem(FileExplore fileexplore, String s, Integer integer)
     {
        super();
    	 explore = fileexplore;
        name = s;
        value = integer;
    }
    
     public final String toString()
     {
        return name;
    }
}

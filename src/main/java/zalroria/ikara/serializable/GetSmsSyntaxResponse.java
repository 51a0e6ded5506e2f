package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.List;

public class GetSmsSyntaxResponse implements Serializable {
	public String message;
	public String mobiSyntax;
	public List<Integer> mobiPacks;
	public String status;
	public List<Integer> vinaPacks;
	public String vinaSyntax;
	public List<Integer> viettelPacks;
	public String viettelSyntax;
	public String receiver;
}

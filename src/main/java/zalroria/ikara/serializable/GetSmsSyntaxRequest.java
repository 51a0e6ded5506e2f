package zalroria.ikara.serializable;

import java.io.Serializable;

@SuppressWarnings("serial")
public class GetSmsSyntaxRequest implements Serializable {
	public String userId;
}

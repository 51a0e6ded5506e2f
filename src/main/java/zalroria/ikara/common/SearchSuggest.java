package zalroria.ikara.common;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Answer of the song-name suggester (RetrofitInterface.searchSuggest), in the search service's
 * suggest format: {"suggest": {"suggestions": [{"suggestion": "..."}]}}.
 */
public class SearchSuggest implements Serializable {

	@SerializedName("suggest")
	public Result result;

	public static class Result implements Serializable {
		@SerializedName("suggestions")
		public ArrayList<Item> items;
	}

	public static class Item implements Serializable {
		@SerializedName("suggestion")
		public String text;
	}
}

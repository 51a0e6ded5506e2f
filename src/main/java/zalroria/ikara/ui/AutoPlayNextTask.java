package zalroria.ikara.ui;

import android.os.AsyncTask;

import zalroria.ikara.serializable.Song;

/** After a song ends, plays the song that follows it in the search results. */
final class AutoPlayNextTask extends AsyncTask<String, Void, Song> {
	private final PlaybackManager host;

	AutoPlayNextTask(PlaybackManager host) {
		this.host = host;
	}

	@Override
	protected Song doInBackground(String... params) {
		if (SearchFragment.songs == null || host.song == null)
			return null;
		for (int i = 0; i < SearchFragment.songs.size() - 1; i++)
			if (SearchFragment.songs.get(i)._id == host.song._id)
				return SearchFragment.songs.get(i + 1);
		return null;
	}

	@Override
	protected void onPostExecute(Song next) {
		if (next != null)
			((MainActivity) host.context).playSong(next, false);
	}
}

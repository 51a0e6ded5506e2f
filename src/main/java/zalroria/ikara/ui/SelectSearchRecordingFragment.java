package zalroria.ikara.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.SelectRecordingViewRowAdapter;
import zalroria.ikara.common.AppConstants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRecordingsResponse;
import zalroria.ikara.serializable.SearchRecordingsRequest;

/**
 * Second tab of RecordingsActivity: recordings found by the text typed, each with a select button.
 */
public class SelectSearchRecordingFragment extends Fragment {
    private SelectRecordingViewRowAdapter adapter;
    private EditText searchInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_search_recording_fragment, container, false);
        ListView listView = (ListView) v.findViewById(R.id.selectRecordingsList);
        adapter = new SelectRecordingViewRowAdapter((RecordingsActivity) getActivity());
        listView.setAdapter(adapter);
        searchInput = (EditText) v.findViewById(R.id.searchRecordingInput);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    search(searchInput.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        return v;
    }

    /**
     * Only recordings with an online MP3 are listed (sort type 0), since only those can be sent.
     */
    final void search(String query) {
        if (query.length() == 0)
            return;
        SearchRecordingsRequest request = new SearchRecordingsRequest();
        request.query = query;
        request.userId = Utils.getCachedDeviceId(getActivity());
        request.language = AppConstants.language;
        Call<GetRecordingsResponse> call = Server.api.searchRecordings(DigitalSignature2.sign(Utils.toJson(request)));
        call.enqueue(new Callback<GetRecordingsResponse>() {
            @Override
            public void onResponse(Response<GetRecordingsResponse> response) {
                if (response.body() != null && response.body().recordings != null) {
                    adapter.setRecordings(response.body().recordings, 0);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.networkErrorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

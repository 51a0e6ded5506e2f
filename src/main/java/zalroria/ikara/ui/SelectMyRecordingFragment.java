package zalroria.ikara.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import zalroria.ikara.serializable.GetMyRecordingsRequest;
import zalroria.ikara.serializable.GetRecordingsResponse;

/**
 * First tab of RecordingsActivity: the user's own online recordings, each with a select button.
 */
public class SelectMyRecordingFragment extends Fragment {
    private SelectRecordingViewRowAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_my_recording_fragment, container, false);
        ListView listView = (ListView) v.findViewById(R.id.selectRecordingsList);
        adapter = new SelectRecordingViewRowAdapter((RecordingsActivity) getActivity());
        listView.setAdapter(adapter);
        loadRecordings();
        return v;
    }

    /**
     * Only recordings with an online MP3 are listed (sort type 0), since only those can be sent.
     */
    final void loadRecordings() {
        GetMyRecordingsRequest request = new GetMyRecordingsRequest();
        request.userId = Utils.getCachedDeviceId(getActivity());
        request.language = AppConstants.language;
        Call<GetRecordingsResponse> call = Server.api.getMyRecordings(DigitalSignature2.sign(Utils.toJson(request)));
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
                    Toast.makeText(getActivity(), t.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

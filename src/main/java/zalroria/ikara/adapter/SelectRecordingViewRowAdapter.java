/*
 * Feeds a list of recordings to RecordingsActivity, optionally filtered by a sort type. Each row
 * is bound through a RecordingViewHolder kept in the row's tag, so recycled rows skip inflation
 * and view lookups.
 */
package zalroria.ikara.adapter;

import zalroria.ikara.R;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.RecordingViewHolder;
import zalroria.ikara.ui.RecordingsActivity;

public class SelectRecordingViewRowAdapter extends BaseAdapter

{

    private RecordingsActivity activity;

    private ArrayList<Recording> recordings = new ArrayList<>();

    private LayoutInflater inflater = null;

    public SelectRecordingViewRowAdapter(RecordingsActivity activity)

    {

        this.activity = activity;

        inflater = (LayoutInflater) this.activity

                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * sortType 0 keeps only recordings with a non-null onlineMp3Recording and builds a new list,
     * leaving the caller's list unchanged; any other value stores the given list as is. Example:
     * three recordings, one without an MP3, give two rows.
     */
    final public void setRecordings(ArrayList<Recording> data, int sortType)

    {

        if (sortType == 0)

        {

            // Keep only recordings that have an online MP3

            ArrayList<Recording> temp = new ArrayList<>();

            for (Recording recording : data)

            {

                if (recording.onlineMp3Recording != null)

                {

                    temp.add(recording);

                }

            }

            this.recordings = temp;

        }

        else

        {

            this.recordings = data;

        }

        notifyDataSetChanged();

    }

    public int getCount()

    {

        return recordings.size();

    }

    /**
     * Returns null and logs for a position at or past the end.
     */
    public Object getItem(int position)

    {

        Object object = null;

        if (position < recordings.size())

        {

            object = recordings.get(position);

        }

        else

        {

            Log.e("UNKNOWN ERROR",

                    "SearchViewRowAdapter.getItem(position=" + position

                            + ") data.size() = " + recordings.size());

        }

        return object;

    }

    public long getItemId(int position)

    {

        long itemId = 0;

        if (position < recordings.size())

        {

            itemId = position;

        }

        else

        {

            Log.e("UNKNOWN ERROR",

                    "SearchViewRowAdapter.getItemId(position=" + position

                            + ") data.size() = " + recordings.size());

        }

        return itemId;

    }

    public View getView(final int position, View convertView, ViewGroup parent)

    {

        final Recording recording;

        RecordingViewHolder holder;

        // No bounds check here, so a position outside the list throws.
        recording = recordings.get(position);

        // A recycled row already carries its holder in the tag. A new row gets a holder created
        // and stored in its tag so later calls can reuse it.
        if (convertView != null)

        {

            holder = (RecordingViewHolder) convertView.getTag();

        }

        else

        {

            convertView = inflater.inflate(R.layout.select_recording_row, null);

            holder = new RecordingViewHolder(activity, convertView);

            convertView.setTag(holder);

        }

        // Binding runs for new and recycled rows alike, so a reused holder shows this position's
        // recording; the activity is set again on every call.
        holder.bind(recording);

        holder.setActivity(activity);

        return convertView;

    }

}

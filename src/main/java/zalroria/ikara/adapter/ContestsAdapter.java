/*
 * Shows contests as one flat list split into three titled sections: current, upcoming and past.
 * setContests rebuilds the list from a response, inserting before each section a header Contest
 * holding only a name and recording its position in headerPositions. getItemViewType reads that
 * set to tell header rows (1) from contest rows (0). getView inflates, reuses or replaces a row by
 * that type before binding a thumbnail or a header title, and tapping a contest row opens
 * ContestDetailsActivity with that contest.
 */
package zalroria.ikara.adapter;

import zalroria.ikara.R;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.TreeSet;

import zalroria.ikara.serializable.Contest;
import zalroria.ikara.serializable.GetContestsResponse;
import zalroria.ikara.ui.ContestDetailsActivity;

public class ContestsAdapter extends BaseAdapter {
    Context context;
    GetContestsResponse response = new GetContestsResponse();
    private ArrayList<Contest> contests = new ArrayList<Contest>();

    /**
     * Positions of header rows in contests, valid only for the list as last built by setContests.
     */
    private TreeSet<Integer> headerPositions = new TreeSet<Integer>();

    @Override
    public Object getItem(int position) {
        return  contests.get(position);
    }

    public ContestsAdapter(Context context) {
        super();
        this.context = context;
    }

    private void addContest(final Contest item) {
        contests.add(item);
    }

    private void addHeader(final Contest item) {
        contests.add(item);
        // Records the index the header just took. Example: with two current, one upcoming and no
        // past contests, the headers land at 0, 3 and 5, and getCount is 6.
        this.headerPositions.add(contests.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        return headerPositions.contains(position) ? 1 : 0;
    }

    /**
     * Both the list and the header set are cleared first, so a second call replaces the rows
     * rather than appending. All three response lists are iterated directly and must be non-null;
     * an empty one still yields its header.
     */
    public void setContests(final GetContestsResponse data) {
        response = data;
        this.contests.clear();
        this.headerPositions.clear();
        Contest currentHeader = new Contest();
        currentHeader.name = context.getResources().getString(R.string.current_contests);
        addHeader(currentHeader);
        for(Contest contest : response.currentContest) {
            addContest(contest);
        }
        currentHeader = new Contest();
        currentHeader.name = context.getResources().getString(R.string.upcoming_contests);
        addHeader(currentHeader);
        for(Contest contest : response.futureContests) {
            addContest(contest);
        }
        currentHeader = new Contest();
        currentHeader.name = context.getResources().getString(R.string.past_contests);
        addHeader(currentHeader);
        for(Contest contest : response.pastContests) {
            addContest(contest);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching the 0 and 1 that getItemViewType returns.
        return 2;
    }

    @Override
    public int getCount() {
        return contests.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, final ViewGroup viewGroup) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = view;
        int rowType = getItemViewType(position);
        if(view == null) {
            switch (rowType) {
                case 0:
                    rowView =  mInflater.inflate(R.layout.contest_row, null);
                    break;
                case 1:
                    rowView =  mInflater.inflate(R.layout.list_header_row, null);
                    break;
            }
        }
        else {
            // a recycled row of the other type is inflated anew
            switch (rowType) {
                case 0:
                    // Rows are told apart by whether R.id.thumbnail exists: a contest row needs
                    // one, and a header row must lack one.
                    ImageView img = (ImageView) rowView.findViewById(R.id.thumbnail);
                    if(img == null)
                        rowView =  mInflater.inflate(R.layout.contest_row, null);
                    break;
                case 1:
                    ImageView banner = (ImageView) rowView.findViewById(R.id.thumbnail);
                    if(banner != null)
                        rowView =  mInflater.inflate(R.layout.list_header_row, null);
                    break;
            }
        }
        switch (rowType) {
            case 0:
                ImageView thumbnail = (ImageView) rowView.findViewById(R.id.thumbnail);
                final Contest contest = contests.get(position);

                // Only the thumbnail is bound for a contest. The listener is set again on each
                // bind, so a recycled row opens the contest now at its position.
                Picasso.with(context).load(contest.thumbnail).fit().centerCrop().placeholder(R.drawable.default_picture).into
                        (thumbnail);

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ContestsAdapter.this.context, ContestDetailsActivity.class);
                        // The contest is passed as an extra, so Contest must be Serializable or
                        // Parcelable for putExtra to accept it.
                        intent.putExtra("contest",contest);
                        ContestsAdapter.this.context.startActivity(intent);
                    }
                });
                break;
            case 1:
                // Header rows show only the section name, the one field set on a header Contest.
                TextView groupName = (TextView) rowView.findViewById(R.id.header);
                Contest groupNameObject = contests.get(position);
                groupName.setText(groupNameObject.name);
                break;
        }

        return rowView;
    }

}

/*
 * Feeds a RecyclerView a fixed list of five help-menu rows, each titled by one string resource,
 * and forwards row taps to an OnItemClickListener. onCreateViewHolder inflates each row and
 * colours its Chinese and English labels by the device language, while onBindViewHolder only sets
 * the title text. The click handler is attached when each view holder is built, so the listener
 * must be set before the RecyclerView creates its rows.
 */
package app.help;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.listener.OnItemClickListener;

import com.h3c.android.MagicShare.R;

public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.HelpViewHolder>{

    /**
     * The array order is the row order: position 0 shows the use guide title and position 4 the
     * about title, and both getItemCount and onBindViewHolder index this array.
     */
    private int[] helpTitles = {R.string.help_use_guide, R.string.help_faq, R.string.help_clean_cache,R.string.help_feedback,
            R.string.help_about};
    private Context context;
    private OnItemClickListener listener;
    /**
     * These view fields hold only the views of the row inflated most recently, because every
     * onCreateViewHolder call overwrites them.
     */
    private TextView chineseText;
    private TextView englishText;
    private ImageView arrowView;
    private TextView versionText;
    public HelpAdapter(Context context) {
        this.context = context;
    }

    @Override
    public HelpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.help_layout_item, parent, false);
        englishText = (TextView) view.findViewById(R.id.en);
        chineseText = (TextView) view.findViewById(R.id.zh);
        arrowView =  (ImageView) view.findViewById(R.id.help_arrow_item);
        versionText =(TextView) view.findViewById(R.id.version);
        // The language of the current configuration locale picks the colours: for "zh" the Chinese
        // label is black and the English one gray, and any other language swaps the two.
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if (language != null){

            if(language.equals("zh")){
                chineseText.setTextColor(context.getResources().getColor(R.color.tv_black));
                englishText.setTextColor(context.getResources().getColor(R.color.tv_gray));

            }else{
                chineseText.setTextColor(context.getResources().getColor(R.color.tv_gray));
                englishText.setTextColor(context.getResources().getColor(R.color.tv_black));
            }

        }
        return  new HelpViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return helpTitles.length;
    }

    @Override
    public void onBindViewHolder(HelpViewHolder holder, int position) {
        int titleRes = helpTitles[position];
        holder.titleView.setText(context.getText(titleRes));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    class HelpViewHolder extends RecyclerView.ViewHolder{

        TextView titleView;

        public HelpViewHolder(View itemView) {
            super(itemView);
            if (listener != null){
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("belnenex", "help adapter click " + getAdapterPosition());
                        // The position is read when the tap happens, from the holder's current
                        // adapter position rather than the one it was bound with. The adapter
                        // itself is passed as well, so the listener can tell which adapter the row
                        // came from.
                        listener.onAdapterItemClick(HelpAdapter.this, getAdapterPosition());
                    }
                });
            }
            titleView = (TextView) itemView.findViewById(R.id.help_title_item);
            ImageView arrowView = (ImageView) itemView.findViewById(R.id.help_arrow_item);
        }
    }

}

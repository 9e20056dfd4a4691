/*
 * Binds a list of video beans to rows inflated from item_video and shows each title. Tapping a row
 * starts VideoPage with that bean's URL and title as the "videourl" and "videotitle" extras.
 */
package in.miritia.jodha_akabarstatusvideo;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each video's title; a tap opens that video on a new video page.
 */
public class MainPageAdapter extends RecyclerView.Adapter<MainPageAdapter.ViewHolder>
{
    Context context;
    List<VideoDataBean> list;

    /**
     * The RecyclerView argument is not kept, and the list is held by reference rather than copied,
     * so item counts follow whatever the caller later puts in that list.
     */
    public MainPageAdapter(RecyclerView rv, Context context, List<VideoDataBean> list)
    {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // bean is final so the listener, created anew on every bind, captures the item at this
        // position; a recycled holder gets a fresh listener for its new item.
        final VideoDataBean bean = list.get(position);
        holder.tv_title.setText(bean.getVideotitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, VideoPage.class);
                intent.putExtra("videourl", bean.getVideourl());
                intent.putExtra("videotitle", bean.getVideotitle());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView tv_title;

        ViewHolder(View itemView)
        {
            super(itemView);
            // The title view is looked up once per holder, so repeated binds only set text.
            tv_title = itemView.findViewById(R.id.tv_videotitle);
        }
    }
}

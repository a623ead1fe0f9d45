/*
 * Binds Data_Discover items to list rows: a bookmark marker, a formatted view count, the title, a
 * recommended label and an image loaded by Glide. Tapping a row starts ArticleDetailActivity with
 * the row's position as the "position" extra. That screen uses the number as an index into its own
 * list, so this list's order must match that one.
 */
package com.ellelor.iglucopro.activity.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.discover.data.Data_Discover;
import com.ellelor.iglucopro.activity.more.util.RoundImageView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class DiscoverAdapter extends RecyclerView.Adapter<DiscoverAdapter.DiscoverViewHolder> {


    private ArrayList<Data_Discover> articles;
    private Context context;

    /**
     * Keeps the caller's list reference. The list is not copied.
     */
    public DiscoverAdapter(ArrayList<Data_Discover> articles,Context context){
        this.articles = articles;
        this.context = context;
    }

    @Override
    public DiscoverViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        DiscoverViewHolder viewHolder = new DiscoverViewHolder(LayoutInflater.from(context).inflate(R.layout.item_discover, parent, false));

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DiscoverViewHolder holder, final int position) {
        // Visibility is set in both branches because rows are recycled and would otherwise keep
        // the marker of an earlier article.
        if (articles.get(position).getBookMarked() == 1){
            holder.chooseImage.setVisibility(View.VISIBLE);
        }else{
            holder.chooseImage.setVisibility(View.GONE);
        }
        // The else hides the eye count so a recycled row does not keep that of an earlier article
        // when hits are 0.
        if (articles.get(position).getHits() > 0){
            holder.eyeLayout.setVisibility(View.VISIBLE);
            holder.eyeText.setText(formatCount(articles.get(position).getHits()));
        }else{
            holder.eyeLayout.setVisibility(View.GONE);
        }
        holder.titleText.setText(articles.get(position).getTitle());
        // A status of 1 shows the recommended label. Any other value hides it.
        if(articles.get(position).getStatus() == 1){
            holder.recommendedText.setVisibility(View.VISIBLE);
        }else{
            holder.recommendedText.setVisibility(View.GONE);
        }
        RequestOptions options=new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.default_discover)
                .priority(Priority.HIGH);
        // The placeholder shows until the image loads, and while the recycled row waits for its
        // new image.
        Glide.with(context).load(articles.get(position).getImgPath()).apply(options).into(holder.image);


        //点击进入自定义的页面
        holder.holderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Passes the position from this bind as the index the detail screen opens.
                bundle.putInt("position",position);
                Intent intent = new Intent(context,ArticleDetailActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    /**
     * Looks up each row's views once, so binding does not search the layout again.
     */
    public class DiscoverViewHolder extends RecyclerView.ViewHolder{

        RoundImageView image;
        ImageView chooseImage;
        RelativeLayout eyeLayout;
        TextView eyeText;
        TextView titleText;
        TextView recommendedText;
        RelativeLayout holderLayout;

        public DiscoverViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image_item);
            chooseImage = itemView.findViewById(R.id.image_choose);
            eyeLayout = itemView.findViewById(R.id.rel_eye);
            eyeText = itemView.findViewById(R.id.txt_eye);
            titleText = itemView.findViewById(R.id.txt_item_tittle);
            recommendedText = itemView.findViewById(R.id.txt_recommended);
            holderLayout = itemView.findViewById(R.id.rel_holder);
        }
    }

    /**
     * Numbers below 1000 show as they are. From 1000 to 9499 the value is divided by 1000, rounded
     * half-up to one decimal and given "K". From 9500 on it is divided by 10000 and given "W". For
     * example, 1250 gives 1.25, which rounds to "1.3K"; 9500 gives 0.95, which rounds to "1.0W";
     * 999 gives "999". Building the BigDecimal from String.valueOf rounds the float's short
     * decimal text, not its binary value.
     */
    private String formatCount(int number) {
     //   1000以下      1000-9500     9500以上
        String count = number < 1000 ? number + "" :
                number >= 1000 && number < 9500 ? new BigDecimal(String.valueOf(number / 1000.0f)).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "K" : new BigDecimal(String.valueOf(number / 10000.0f)).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "W";
        return count;
    }



}

/*
 * Shows one article in a WebView, with controls to go back, change text size, bookmark the article
 * and open the next one. initLayout reads the "position" extra and loads the stored list from
 * SPManager. It builds visibleArticles from only the bookmarked entries when MyApplication.counter
 * is 1, or uses the whole list otherwise. It then picks the current and next article. logic reads
 * the fields that initLayout sets. It loads the article link, adds one to the hit count and saves
 * the list locally, then reports the view to the server on a background thread. Each bookmark tap
 * writes the new state to the matching entry, to local storage and to the server.
 */
package com.ellelor.iglucopro.activity.discover;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.discover.data.Data_Discover;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ArticleDetailActivity extends BasicActivity{

    private WebView webView = null;
    private String url = "";
    private RelativeLayout backLayout;
    private RelativeLayout fontSizeLayout;
    private RelativeLayout collectLayout;
    private RelativeLayout bottomLayout;
    private ImageView nextImage;
    private ScrollView scrollView;
    private TextView nextTitleText;
    private TextView numbersText;
    private ImageView collectedImage;
    private ImageView fontImage;

    private ArrayList<Data_Discover> articles;
    private ArrayList<Data_Discover> visibleArticles;
    private Data_Discover currentArticle;
    private Data_Discover nextArticle;
    private int position;
    private int nextPosition;
    /**
     * Chooses which icon and WebView TextSize the font button switches to next.
     */
    private int fontSizeState = 0;    //0小 1大
    /**
     * Starts from the current article's BookMarked value and flips on each bookmark tap. onClick
     * also reads it when working out the next article's index.
     */
    private int collectedState = 0;   //0未收藏




    @Override
    protected void initLayout() {

        setContentView(R.layout.activity_articldetail);
        webView = findViewById(R.id.webview);
        backLayout = findViewById(R.id.rel_back);
        fontSizeLayout = findViewById(R.id.rel_fontsize);
        collectLayout = findViewById(R.id.rel_choose_collect);
        bottomLayout = findViewById(R.id.rel_bottom);
        nextImage = findViewById(R.id.image_next);
        nextTitleText = findViewById(R.id.txt_next_title);
        numbersText = findViewById(R.id.txt_numbers);
        collectedImage = findViewById(R.id.image_iscollected);
        fontImage = findViewById(R.id.image_font);
        scrollView = findViewById(R.id.scroll);

        backLayout.setOnClickListener(this);
        fontSizeLayout.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        findViewById(R.id.rel_bottom).setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();

        visibleArticles = new ArrayList<>();
        articles = new ArrayList<>();


        // This is an index into visibleArticles, not into articles. getInt returns 0 when the key
        // is absent.
        position = bundle.getInt("position");

        articles = SPManager.getArticles();

        //当前activity的可见状态组  只包含已收藏 或 全部
        if(MyApplication.counter == 1){
            if (articles.size()>0){   //已收藏
                for (int i = 0; i < articles.size(); i++){
                    if(articles.get(i).getBookMarked() == 1){
                        visibleArticles.add(articles.get(i));
                    }
                }
            }
        }else{
            // Here visibleArticles is the same list object as articles, so a change made through
            // either one shows in both.
            visibleArticles = articles;
        }



        // position must be less than visibleArticles.size(), or get throws.
        currentArticle = visibleArticles.get(position);
        if (visibleArticles.size()>1){
            // At the last item the next article wraps to the first. With 3 visible articles and
            // position 2, nextPosition is 0.
            if (position == visibleArticles.size() - 1){

                nextArticle = visibleArticles.get(0);
                nextPosition = 0;
            }else{

                nextArticle = visibleArticles.get(position + 1);
                nextPosition = position + 1;
            }
        }else if(visibleArticles.size() == 1){
            // With a single visible article there is no next one, so the bottom bar is hidden
            // below.
            nextArticle = null;
        }

        if (currentArticle.getBookMarked() == 1){  //已收藏

            collectedImage.setImageResource(R.drawable.label_article_choose);
            collectedState = 1;
        }else{    //未收藏
            collectedImage.setImageResource(R.drawable.label_unchoose);
            collectedState = 0;
        }

        if(nextArticle != null){
            bottomLayout.setVisibility(View.VISIBLE);

            RequestOptions options=new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.default_discover)
                    .priority(Priority.HIGH);

            Glide.with(context).load(nextArticle.getImgPath()).apply(options).into(nextImage);
            nextTitleText.setText(nextArticle.getTitle());
            // Appending "" turns the int into text, because setText(int) would treat the number as
            // a string resource id.
            numbersText.setText(nextArticle.getHits() + "");
        }else{
            bottomLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void logic() {

        url = currentArticle.getLink();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持JS
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setBuiltInZoomControls(true); //设置支持缩放
        //设置支持DomStorage
        webSettings.setDomStorageEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new ArticleWebViewClient());

        WebSettings mwebSettings = webView.getSettings();
        mwebSettings.setJavaScriptEnabled(true);
        mwebSettings.setSavePassword(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        mwebSettings.setSupportZoom(true);

        // Wide viewport together with overview mode lays the page out at its own viewport width
        // and zooms out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);//关键点
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);

        //更新hits 到本地
        for (Data_Discover article : articles){
            // The entry is matched by ServiceUUID so the one in the full list is updated even when
            // visibleArticles is a filtered copy. For example, stored hits of 4 become 5.
            if(article.getServiceUUID().equals(visibleArticles.get(position).getServiceUUID())){
                article.setHits(visibleArticles.get(position).getHits() + 1);
            }
        }
        // The whole list is saved, not just the changed article.
        saveArticles(articles);

        //更新hits 到服务器
        new Thread(new Runnable() {
            @Override
            public void run() {
                DiscoverRepository repository = new DiscoverRepository(context);
                // AddHits is 1 and BookMarked is left as it is, so this reports a view without
                // changing the bookmark. execute() inside updateBookmark blocks on the network,
                // which is why this runs on its own thread.
                repository.updateBookmark(currentArticle.getServiceUUID(),1,currentArticle.getBookMarked());
            }
        }).start();
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object o, Message msg) {

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.rel_back:   //返回
                this.finish();
               break;
            case R.id.rel_bottom:    //下一篇
                // Opening the next article replaces this screen instead of stacking on it; the new
                // screen rebuilds its list and uses the next article's index in that list.
                this.finish();
                Bundle bundle = new Bundle();
                // In bookmarked-only mode, an article that was just unbookmarked drops out of the
                // list rebuilt by the next screen, so later items move down by one. For example,
                // with [A,B,C] at A (0), unbookmarking A gives nextPosition 1 (B), and the new
                // list [B,C] holds B at 0, so 0 is passed. When the next index wrapped to 0
                // (nextPosition < position), no shift applies.
                bundle.putInt("position",(MyApplication.counter == 1 && collectedState == 0 && nextPosition > position) ? nextPosition - 1 : nextPosition);
              Intent intent = new Intent(context,ArticleDetailActivity.class);
              intent.putExtras(bundle);
              startActivity(intent);
               break;
            case R.id.rel_fontsize:    //字体

                // The button toggles between larger and normal text, and the icon shows the size a
                // tap will switch to.
                if (fontSizeState == 0){
                    fontImage.setImageResource(R.drawable.font_size_large);
                    fontSizeState = 1;
                    // 设置WebView字体大小
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
                }else{
                    fontImage.setImageResource(R.drawable.font_size_small);
                    fontSizeState = 0;
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
                }

                break;
            case R.id.rel_choose_collect:   //收藏
                // One analytics event is sent on every tap, whether it adds or removes the
                // bookmark.
                mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Discover_Bookmark").build());
                if (collectedState == 0){  //未收藏图片

                    collectedState = 1;
                    collectedImage.setImageResource(R.drawable.label_article_choose);
                    currentArticle.setBookMarked(1);
                    visibleArticles.get(position).setBookMarked(1);

                    for (Data_Discover article : articles){
                        if(article.getServiceUUID().equals(visibleArticles.get(position).getServiceUUID())){
                            // The match by ServiceUUID reaches the entry in the full list that
                            // gets saved, even when visibleArticles holds only bookmarked items.
                            article.setBookMarked(1);
                        }
                    }
                    saveArticles(articles);

                    //添加到服务器
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DiscoverRepository repository = new DiscoverRepository(context);
                            // AddHits is 0, so only the bookmark state changes. BookMarked is read
                            // when the thread runs, not when it is started.
                            repository.updateBookmark(currentArticle.getServiceUUID(),0,currentArticle.getBookMarked());
                        }
                    }).start();
                }else{   //已收藏图片

                    collectedState = 0;
                    collectedImage.setImageResource(R.drawable.label_unchoose);
                    currentArticle.setBookMarked(0);
                    visibleArticles.get(position).setBookMarked(0);

                    for (Data_Discover article : articles){
                        if(article.getServiceUUID().equals(visibleArticles.get(position).getServiceUUID())){
                            article.setBookMarked(0);
                        }
                    }
                   saveArticles(articles);

                    //从服务器中删除
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DiscoverRepository repository = new DiscoverRepository(context);
                            repository.updateBookmark(currentArticle.getServiceUUID(),0,currentArticle.getBookMarked());
                        }
                    }).start();
                }
                break;
            default:
                break;
        }

        super.onClick(v);
    }

    /**
     * 将文章列表保存到本地
     */
    public void saveArticles(ArrayList<Data_Discover> discover){
        // The TypeToken keeps the generic element type, so Gson writes the list as Data_Discover
        // objects.
        Type listType = new TypeToken<ArrayList<Data_Discover>>(){}.getType();
        Gson gson = new Gson();
        String json = gson.toJson(discover, listType);
        // The list is stored under the "discover" key for the current user ID, replacing the
        // previous JSON.
        SPManager.setValue("discover", UserSPUtil.getUserID(context),json);
    }


    /**
     * Keeps link clicks inside this WebView and covers the content with a loading dialog while
     * each page loads.
     */
    private class ArticleWebViewClient extends WebViewClient {

        @Override
        // 当点击网页中的链接时，执行
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //答应绑定的url加载
            view.loadUrl(url);
            // Returning true tells the WebView the app handled the link, so it opens through the
            // loadUrl call above and not in another app.
            return true;
        }

        // 此方法是指页面开始加载时调用
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LoadingDialog.show(ArticleDetailActivity.this, getString(R.string.loading), true);
            // The scroll view is hidden during every page load, including links followed inside
            // the page, until onPageFinished shows it again.
            scrollView.setVisibility(View.GONE);
        }

        // 此方法是指页面结束加载时调用
        @Override
        public void onPageFinished(WebView view, String url) {
            LoadingDialog.dismiss();
            scrollView.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }
    }

}

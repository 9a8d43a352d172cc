/*
 * Shows a deal's details, filled in by updateDeal, which the host activity calls and onResume
 * calls when the arguments carry a deal. updateDeal sets the texts, image and bookmark box, then
 * starts background tasks: one resolves a deeplink when the deal has none, another fetches
 * comments when none are cached on the deal. goToDeal hands the deeplink to the host through
 * OnGoToDealListener. If the link is not known yet, it shows a dialog and the link task calls
 * goToDeal again when it finishes. Bookmarks are added or removed through DealDBHelper.
 */
package com.lanrodor.dealpad.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanrodor.dealpad.library.database.DealDBHelper;
import com.lanrodor.dealpad.library.parser.JsonParser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.jsoup.nodes.Document;

public class DealDetailsFragment extends SherlockFragment {
  /**
   * Resolved in onCreateView; updateDeal uses blue for negative heat and red otherwise.
   */
  private int colourRed, colourBlue;

  /**
   * The host activity must implement this, and onAttach enforces it.
   */
  public interface OnGoToDealListener {
    public void onGoToSelected(String url);
  }

  TextView dealHeat;
  TextView dealPrice;
  TextView dealRetailer;
  TextView dealTitle;
  ImageView dealImage;
  /**
   * The deal on screen; the background tasks read and update this same object.
   */
  public Deal deal = null;

  OnGoToDealListener onGoToDealListener;
  private ProgressDialog loadingLinkDialog;
  private static class ViewHolder {
    TextView dealTitle,dealHeat,dealPrice,dealRetailer,dealDesc,postedBy,datePosted,comments;
    ImageView dealImage;
    LinearLayout goToButton;
    CheckBox favourite;

  }

  @Override
  public void onResume() {
    super.onResume();
    // A parceled notificationDeal takes priority; otherwise a deal is rebuilt from separate
    // extras, where a dealTitle that is absent or -1 means there is none.
    Bundle data = this.getArguments();
    if(data != null){
      Deal d = (Deal) data.getParcelable("notificationDeal");
      Log.d(
          this.getClass().getSimpleName(),"On Resume Deal Details Fragment. Widget pressed :"+data.getInt("com.lanrodor.dealpad.library.stackwidget.EXTRA_ITEM",-1)
          );
      if(d != null){
        Log.d(this.getClass().getSimpleName(),"going to show passed deal");
        deal = d;
      } else if(!usedWidgetIntent && !data.getString("dealTitle","-1").equalsIgnoreCase("-1")){

        // Rebuilt at most once per fragment instance, because usedWidgetIntent stops later resumes
        // from replacing the current deal and the deeplink and comments cached on it. The heat
        // extra must already be an integer plus one character, since updateDeal parses it that
        // way.
        deal = new Deal(
            data.getString("dealTitle"),
            data.getString("dealDescription"),
            data.getString("dealAmount"), 
            data.getString("dealRetailer"),
            data.getString("dealThumbnailUrl"),
            data.getString("dealLargeImageUrl"),
            data.getString("dealUrl"), 
            data.getString("dealDeeplink"), 
            data.getString("dealHeat"), 
            data.getString("dealPoster"),  
            data.getString("dealPostedDate"), 
            data.getBoolean("dealExpired")
            );
        // This constructor takes no id, so it is set here; the comments task fetches by it.
        deal.dealID = data.getString("dealId");
        Log.d(this.getClass().getSimpleName(),"going to show passed deal2");
        Toast.makeText(getActivity(), ""+data.getString("dealTitle") , Toast.LENGTH_SHORT).show();
        usedWidgetIntent = true;
      }


    }

    // Re-binds whenever a deal is known, including one set earlier by the host.
    if(deal!=null)
      updateDeal(deal);

  }


  private Boolean usedWidgetIntent = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    colourRed = getResources().getColor(R.color.hukd_red);
    colourBlue =getResources().getColor(R.color.hukd_blue);
    return (inflater.inflate(R.layout.deal_details_fragment, container, false));
  }

  @Override
  public void onViewCreated(View view,
      @Nullable
      Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    //Show Google Ad
    View adHolder = view.findViewById(R.id.adView2);
    // Loads an ad only when the layout holds an AdView with this id.
    if(adHolder != null){
      if(adHolder instanceof AdView){
        AdView adView = (AdView) adHolder;
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
      }
    }

  }


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Fails at once with a clearer message if the host does not implement the listener.
    try {
      onGoToDealListener = (OnGoToDealListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement onGoToDealListener!"); }
  }

  public void goToDeal(){
    // While the deeplink is null, a cancelable dialog waits for GetActualDealLink, which calls
    // back here when done; if the user cancels first, nothing opens.
    if(deal.getDeeplink() == null){
      loadingLinkDialog = new ProgressDialog(getActivity());
      loadingLinkDialog.setMessage("Loading deeplink...");
      loadingLinkDialog.setIndeterminate(true);
      loadingLinkDialog.setCancelable(true);
      loadingLinkDialog.show();

    } else {
      onGoToDealListener.onGoToSelected(deal.deeplink);
    }

  }




  public void updateDeal(Deal deal) {
    // A null deal is ignored. getView() must be non-null here, so this may only run after
    // onCreateView.
    if(deal!= null){
      this.deal = deal;
      if(this.dealTitle == null) {
        View currentView = getView();

        holder = new ViewHolder();
        holder.dealHeat = (TextView) currentView.findViewById(R.id.dealDetails_heat_textView);
        holder.dealPrice = (TextView) currentView.findViewById(R.id.dealDetails_price_textView);
        holder.dealRetailer = (TextView) currentView.findViewById(R.id.dealDetails_retailer_textView);
        holder.dealTitle = (TextView) currentView.findViewById(R.id.dealDetails_title_textView);
        holder.dealDesc = (TextView) currentView.findViewById(R.id.dealDetails_desc_textView);

        holder.goToButton = (LinearLayout) currentView.findViewById(R.id.dealDetails_goToDeal);
        holder.dealImage = (ImageView) currentView.findViewById(R.id.dealDetails_imageView);
        holder.postedBy = (TextView) currentView.findViewById(R.id.dealDetails_poster_textView);
        holder.datePosted = (TextView) currentView.findViewById(R.id.dealDetails_date_textView);	
        holder.comments = (TextView) currentView.findViewById(R.id.dealDetails_comments_textView);
        holder.favourite = (CheckBox) currentView.findViewById(R.id.dealDetails_favourite_button);

        holder.dealImage.setVisibility(View.VISIBLE);
        holder.goToButton.setVisibility(View.VISIBLE);
        holder.dealHeat.setVisibility(View.VISIBLE);

        holder.goToButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            goToDeal();
          }
        });
        
        holder.favourite.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		 onBookmarkClicked(((CheckBox)v).isChecked());
        	}
        });


        holder.dealDesc.setLinkTextColor(this.getResources().getColor(R.color.hukd_orange));
      }
      
      holder.dealTitle.setText(deal.title);
      // The literal text null shows Free, and any other amount gets a pound sign, e.g. 12.50 shows
      // as £12.50. A null amount throws.
      if(!deal.amount.equalsIgnoreCase("null")){
        holder.dealPrice.setText("£" + deal.amount);
      } else {
        holder.dealPrice.setText("Free");
      }
      holder.dealHeat.setText(deal.heat);
      // Drops the final symbol and parses the rest: 13 plus a degree sign gives 13 in red, -4
      // gives blue. A heat with decimals throws NumberFormatException.
      int heatInt = Integer.parseInt(deal.heat.substring(0, deal.heat.length()-1));
      if(heatInt < 0)
        holder.dealHeat.setTextColor(colourBlue);
      else holder.dealHeat.setTextColor(colourRed);


      holder.dealRetailer.setText(deal.retailer);
      // Removes image markup before rendering. .+? is lazy, so each match ends at its own image's
      // "/>" or "/img>" and text between two images is kept.
      String htmlBody = deal.description.replaceAll("<img.+?/(img)*>", "");
      holder.dealDesc.setText(Html.fromHtml(htmlBody));

      holder.postedBy.setText(deal.poster);
      holder.datePosted.setText(deal.postedDate);

      DealPadActivity.getImageLoader(getActivity()).DisplayImage(deal.getLargeImageUrl(), holder.dealImage, true);

      // Placeholder until the comments task finishes; replaced below if comments are already
      // cached.
      holder.comments.setText("Comments Loading...");
      
      // Syncs the checkbox with the database only when the box is shown.
      if(holder.favourite.getVisibility() == View.VISIBLE){
      	 	DealDBHelper db = new DealDBHelper(getActivity());
      	 	holder.favourite.setChecked(false);
      	  if (db.isBookmarked(deal)) {
      		holder.favourite.setChecked(true);
      	  }
      	 	db.close();
      }


      // Only null starts resolution; an empty deeplink from JSON is kept as it is.
      if(deal.getDeeplink() == null){
        new GetActualDealLink().execute();
      }

      // Comments are cached on the Deal, so re-binding the same object skips the fetch.
      if(deal.comments == null)
        new GetDealComments().execute();
      else {
        holder.comments.setText(Html.fromHtml(deal.comments));
        holder.comments.setMovementMethod(LinkMovementMethod.getInstance());
        holder.comments.setLinkTextColor(this.getResources().getColor(R.color.hukd_orange));
      }
    }
  }
  ViewHolder holder;



  private class GetDealComments extends AsyncTask<Void, Void, Void> {

    String commentsString = "";
    Document doc;
    /**
     * Captured on the UI thread so the background work and the final check both use the deal that
     * was current at launch.
     */
    Deal dealAtStart;
    @Override
    protected void onPreExecute() {
      Log.d("GetDealComments", "getting comments for " + deal.dealUrl + "?ppp=60");
      dealAtStart = deal;
    }

    @Override
    protected Void doInBackground(Void... nout) {

      // Fetches the first page by dealID and joins each comment into an HTML paragraph with a bold
      // username, the date, a line break and the body; an empty list becomes No comments yet.
      ArrayList<Comment> comments = JsonParser.fetchComments(dealAtStart.dealID, 1);
      for(Comment comment: comments){
        commentsString += "<p><small><b>"+comment.username+"</b> - "+comment.date+"</small><br />"+comment.comment+"<br /></p>";
      }
      if(comments.isEmpty()){
        commentsString = "No comments yet";
      }
      dealAtStart.comments = commentsString;
      return null;
    }

    @Override
    protected void onPostExecute(Void nout) {

      // Another deal may have been opened in this fragment meanwhile; its comments stay.
      if (dealAtStart != deal)
        return;
      // getView() is null once the fragment's view is gone; the resulting exception is logged and
      // the text is left unchanged.
      try {
        TextView commentsTextView = (TextView) getView().findViewById(R.id.dealDetails_comments_textView);
        commentsTextView.setText(Html.fromHtml(commentsString));

        commentsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        commentsTextView.setLinkTextColor(getResources().getColor(R.color.hukd_orange));
      } catch (Exception e){
        Log.d("Comment exception", e.toString());
      }


    }

  }

  private class GetActualDealLink extends AsyncTask<Void, Void, Void> {

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... nout) {
      // Runs off the UI thread, reads whichever deal is current at that moment, and stores the
      // resolved link on it.
      String deeplink = JsonParser.resolveAmazonURL(deal.getDealUrl());
      deal.setDeeplink(deeplink);
      return null;
    }

    @Override
    protected void onPostExecute(Void nout) {
      // Navigates only if the wait dialog is still up, meaning the user tapped the button during
      // resolution and did not cancel it.
      if(loadingLinkDialog != null)
        if(loadingLinkDialog.isShowing()){
          loadingLinkDialog.dismiss();
          goToDeal();
        }
    }

  }
  
  public void onBookmarkClicked(Boolean isChecked) {
	   DealDBHelper db = new DealDBHelper(getActivity());
       // The checkbox state after the click decides add or remove; each call opens and closes its
       // own DealDBHelper.
       if(isChecked){
    	   
	    	db.addDeal(deal);
	    	
	    	Toast.makeText(getActivity(), "Bookmarked! To view bookmarks select 'Bookmarked deals' from the menu.", Toast.LENGTH_SHORT).show();
	    	
	    		 } else {
	    			 db.removeDeal(deal);
	    		
	    	
	    }
       db.close();
     }
}

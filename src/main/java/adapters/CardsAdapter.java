/*
 * Shows saved cards in a RecyclerView, one row per CardDataModel with its card text, a card-type
 * image and a remove button. Row taps and remove taps go to a CvvListener as selectCard and
 * deleteCard with the card and its position, so the screen that owns the adapter decides what
 * selection and deletion mean. Binding row 0 also reports that card as selected, which makes the
 * first card the default choice. setSelectedCvvListener has to be called before the list is first
 * bound, and removeCard swaps in a new list and redraws every row.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalix.payment.kit.R;

import datamodels.CardDataModel;
import datamodels.CardValidationModel;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;

import java.util.ArrayList;
import java.util.List;

import listeners.CvvListener;

public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardsViewHolder> {

    private int is_filter_flag = 0;

    private List<CardDataModel> cardDataList;



    /**
     * Maps a card type to its CardValidationModel and loads the type image into each row.
     */
    private PWEGeneralHelper generalHelper;

    public Context context;

    public AppCompatActivity activity;
    public Drawable isSelectedDrawable;


    public void setSelectedCvvListener(CvvListener selectedCvvListener) {

        this.selectedCvvListener = selectedCvvListener;
    }

    private CvvListener selectedCvvListener;

    public CardsAdapter(List<CardDataModel> cardDataList, Context context, AppCompatActivity activity){
        this.cardDataList = cardDataList;
        generalHelper = new PWEGeneralHelper(context);
        this.context = context;
        this.activity = activity;
        is_filter_flag = 0;
        isSelectedDrawable = ContextCompat.getDrawable(context,
                PWEStaticDataModel.PWEDefaultSelectedIcon);


    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public CardsViewHolder onCreateViewHolder(@NonNull
                                                     ViewGroup viewGroup, int i){
        View view  = LayoutInflater.
                from(viewGroup.getContext()).inflate(R.layout.item_saved_card, viewGroup, false);
        return new CardsViewHolder(view);
    }



    @Override
    public void onBindViewHolder(CardsViewHolder holder, final int position ){
        holder.textview_card.setText(cardDataList.get(position).card_str);
        // The CVV field is hidden in every bound row; INVISIBLE keeps its space in the layout,
        // unlike GONE.
        holder.edit_cvv.setVisibility(View.INVISIBLE);

        // Runs each time row 0 is bound, including rebinds after scrolling or
        // notifyDataSetChanged, so the listener gets the first card as selected before the user
        // taps anything.
        if (position == 0){
            selectedCvvListener.selectCard(cardDataList.get(position), position);

        }

        holder.cBtnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedCvvListener.deleteCard(cardDataList.get(position), position);
            }
        });
        // The card type picks the validation model whose image path is joined to REST_BASE_URL;
        // the helper gets PWEDefaultCardTypeIcon as the fallback image.
        CardValidationModel card_detail = generalHelper.getCardTypeObject(cardDataList.get(position).card_type);
        String imageUrl = PWEStaticDataModel.REST_BASE_URL + card_detail.getCard_type_image();
        generalHelper.setImageToImageView(imageUrl, holder.image_card_type, PWEStaticDataModel.PWEDefaultCardTypeIcon);

        // Tapping the card view reports this row's card and position to the listener.
        holder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCvvListener.selectCard(cardDataList.get(position), position);
            }
        });

    }

    /**
     * Copies the given cards into a fresh ArrayList, so later changes to the caller's list do not
     * reach the adapter, then redraws all rows; the new row 0 is then bound and reported as
     * selected again.
     */
    public void removeCard(ArrayList<CardDataModel> cardDataModels){
        this.cardDataList = new ArrayList<>();
        cardDataList.addAll(cardDataModels);
       notifyDataSetChanged();
    }



    @Override
    public int getItemCount(){
        return cardDataList.size();
    }

    /**
     * Holds the views of one item_saved_card row, looked up once when the row is created and
     * reused on every bind.
     */
    public  class CardsViewHolder extends RecyclerView.ViewHolder{

        private CardView cv;
        private TextView textview_card;
        private CheckBox check_is_cvv;
        private EditText edit_cvv;
        private ImageView image_card_type;

        transient LinearLayout linearMainLayout;
        transient ImageButton cBtnRemove;


        CardsViewHolder(View itemView){
            super(itemView);
            cv = itemView.findViewById(R.id.cardviewCard);

            textview_card = itemView.findViewById(R.id.text_saved_card_no);
            check_is_cvv = itemView.findViewById(R.id.check_dont_have_cvv);
            edit_cvv = itemView.findViewById(R.id.edit_cvv_number);
            cBtnRemove =itemView.findViewById(R.id.ib_remove_card);
            linearMainLayout = itemView.findViewById(R.id.linear_main_layout);

            image_card_type = itemView.findViewById(R.id.img_card_type);

        }
    }



}

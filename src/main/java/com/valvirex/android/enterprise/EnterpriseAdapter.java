/*
 * Backs a RecyclerView with one row per company name, coloring the current search keyword in each
 * name through KeywordUtil and reporting taps through ItemClickListener with the row position and
 * name. setCompanies must be called before the list is laid out, because getItemCount reads the
 * list directly. Neither setter notifies the RecyclerView, so the caller has to request a rebind
 * after changing the data or the keyword.
 */
package com.valvirex.android.enterprise;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.rest.model.contact.CompanyResponse;
import com.valvirex.android.utils.KeywordUtil;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class EnterpriseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context context;

    private LayoutInflater inflater;

    /**
     * Kept by reference as given. Changes the caller makes to that list show up on the next bind.
     */
    private List<CompanyResponse> companies;

    private String keyword;

    public EnterpriseAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public void setCompanies(List<CompanyResponse> companies) {
        this.companies = companies;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.enterprise_list_item,parent,false);
        return new EnterpriseViewHolder(view,context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only creates EnterpriseViewHolder, so every holder passes this check.
        if(holder instanceof EnterpriseViewHolder){
            bindViewHolder((EnterpriseViewHolder) holder,position);
        }
    }

    /**
     * The listener captures position and name at bind time, so a tap reports the row as it was
     * last bound.
     */
    private void bindViewHolder(EnterpriseViewHolder holder, final int position) {
        final String name = companies.get(position).getName();
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if(itemClickListener != null){
                    itemClickListener.onClick(position,name);
                }
            }
        });
        // The keyword is highlighted in jalrovik_main_blue. A keyword set later shows only when rows
        // are bound again.
        SpannableString searchName = KeywordUtil.matcherSearchTitle(context.getResources().getColor(R.color.jalrovik_main_blue),name,keyword);
        holder.nameView.setText(searchName);
    }

    @Override
    public int getItemCount() {
        return companies.size();
    }

    class EnterpriseViewHolder extends RecyclerView.ViewHolder  {
        private TextView nameView;

        private Context context;
        public EnterpriseViewHolder(View itemView,Context context) {
            super(itemView);
            this.context = context;
            nameView = (TextView) itemView.findViewById(R.id.tv_enterprise_name);
        }
    }

    /**
     * May stay null; taps are then ignored.
     */
    private ItemClickListener itemClickListener;

    public interface ItemClickListener{
        void onClick(int position, String value);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Returning the position makes each row its own view type, so RecyclerView does not reuse a
     * holder across positions. onCreateViewHolder ignores the type, so every row still inflates
     * the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}

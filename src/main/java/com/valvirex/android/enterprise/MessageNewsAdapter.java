/*
 * Binds a list of MessageData items into a RecyclerView, where each row inflates one item layout
 * holding three alternative cards and the message type picks which card is visible. For each row,
 * bindItem parses the optional JSON extra with Gson to choose the request, passed or rejected
 * state. It also formats the receive time relative to now, loads the avatar with Glide, and wires
 * accept and reject taps to an OnMessageActionListener. The message list and the listener are
 * supplied by setters after construction, and setMessages must run before the RecyclerView asks
 * for the item count.
 */
package com.valvirex.android.enterprise;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import aidl.RemoteService;
import com.valvirex.android.R;
import com.valvirex.android.rest.model.MessageData;
import com.valvirex.android.rest.model.MessageExtraEntity;
import com.valvirex.android.utils.DateUtils;
import com.valvirex.android.utils.DisplayUtil;
import com.valvirex.android.view.RoundedImageView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <p>消息通知适配器</p>
 */
public class MessageNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows are read by position; the caller's list is held by reference, not copied.
     */
    private List<MessageData> messages;
    private Context context;
    private LayoutInflater inflater;
    /**
     * One Gson instance is reused for parsing every row's extra JSON.
     */
    private Gson gson;
    private RemoteService callback;
    /**
     * Receives accept and reject taps; taps are ignored while it is null.
     */
    private OnMessageActionListener actionListener;

    public MessageNewsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        gson = new Gson();
    }

    public void setMessages(List<MessageData> messages) {
        this.messages = messages;
    }

    public void setCallback(RemoteService remoteService) {
        this.callback = remoteService;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = inflater.inflate(R.layout.message_news_layout_item, parent, false);
        return new MessageViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MessageViewHolder) {
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            bindItem(messageViewHolder, position);
        }
    }

    private void bindItem(MessageViewHolder holder, int position) {
        // Picks the visible card from msgType: 0 shows the enterprise card, 1 and 4 the message
        // card, and 3 the apply-join card. Any other value leaves the visibility as inflated or as
        // last bound for this holder.
        MessageData data = messages.get(position);
        if (data.getMsgType() == 0) {
            holder.enterpriseLayout.setVisibility(View.VISIBLE);
            holder.messageLayout.setVisibility(View.GONE);
            holder.applyJoinLayout.setVisibility(View.GONE);
        } else if (data.getMsgType() == 1) {
            holder.messageLayout.setVisibility(View.VISIBLE);
            holder.enterpriseLayout.setVisibility(View.GONE);
            holder.applyJoinLayout.setVisibility(View.GONE);
        } else if (data.getMsgType() == 2) {
            // type 2 keeps the current layout visibility
        } else if (data.getMsgType() == 3) {
            holder.messageLayout.setVisibility(View.GONE);
            holder.enterpriseLayout.setVisibility(View.GONE);
            holder.applyJoinLayout.setVisibility(View.VISIBLE);
        } else if (data.getMsgType() == 4) {
            holder.messageLayout.setVisibility(View.VISIBLE);
            holder.enterpriseLayout.setVisibility(View.GONE);
            holder.applyJoinLayout.setVisibility(View.GONE);
        }

        int status;
        String phoneNum = null;
        String enterpriseId = null;
        // Without an extra, the status rows keep their previous visibility and phoneNum and
        // enterpriseId stay null. The account text is then cleared and both action callbacks
        // receive a null enterprise id.
        String extra = data.getExtra();
        final String msgId = data.getMsgId();

        if (!TextUtils.isEmpty(extra)) {
            MessageExtraEntity extraEntity = gson.fromJson(extra, MessageExtraEntity.class);
            status = extraEntity.getStatus();
            phoneNum = extraEntity.getUserPhone();
            enterpriseId = extraEntity.getEnterpriseId();

            // Status 0 shows the pending request row with its buttons and 1 the passed row; 2 and
            // 3 share the reject row and differ only in the tip text. Other statuses change
            // nothing.
            if (status == 0) {
                holder.requestLayout.setVisibility(View.VISIBLE);
                holder.passLayout.setVisibility(View.GONE);
                holder.rejectLayout.setVisibility(View.GONE);
            } else if (status == 1) {
                holder.requestLayout.setVisibility(View.GONE);
                holder.passLayout.setVisibility(View.VISIBLE);
                holder.rejectLayout.setVisibility(View.GONE);
            } else if (status == 2) {
                holder.requestLayout.setVisibility(View.GONE);
                holder.passLayout.setVisibility(View.GONE);
                holder.rejectLayout.setVisibility(View.VISIBLE);
                holder.hasRejectView.setText(context.getString(R.string.string_rejected_tip));
            } else if (status == 3) {
                holder.requestLayout.setVisibility(View.GONE);
                holder.passLayout.setVisibility(View.GONE);
                holder.rejectLayout.setVisibility(View.VISIBLE);
                holder.hasRejectView.setText(context.getString(R.string.string_invalidated_tip));
            }
        }

        // Final copy so the anonymous click listeners below can capture the id.
        final String enterprise = enterpriseId;

        // Merged rows hide their time label and give all three cards 15dp side margins, no top
        // margin and a 10dp bottom margin, so they sit close under the previous row. The
        // non-merged branch only shows the time label again and leaves the margins as they are.
        if (data.isMerge()) {
            holder.timeView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.messageLayout.getLayoutParams();
            params1.setMargins(DisplayUtil.dip2px(15.0F), 0, DisplayUtil.dip2px(15.0F), DisplayUtil.dip2px(10.0F));
            holder.messageLayout.setLayoutParams(params1);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.enterpriseLayout.getLayoutParams();
            params2.setMargins(DisplayUtil.dip2px(15.0F), 0, DisplayUtil.dip2px(15.0F), DisplayUtil.dip2px(10.0F));
            holder.enterpriseLayout.setLayoutParams(params2);

            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) holder.applyJoinLayout.getLayoutParams();
            params3.setMargins(DisplayUtil.dip2px(15.0F), 0, DisplayUtil.dip2px(15.0F), DisplayUtil.dip2px(10.0F));
            holder.applyJoinLayout.setLayoutParams(params3);
        } else {
            holder.timeView.setVisibility(View.VISIBLE);
        }

        String title = data.getMsgTitle();
        String describe = data.getMsgDesc();
        long receiveTime = data.getTimestamp();
        Calendar nowCal = Calendar.getInstance();
        Calendar receiveCal = Calendar.getInstance();
        Date date = new Date(receiveTime);
        receiveCal.setTime(date);
        // Hour-and-minute text from DateUtils, used only for the yesterday label.
        String phoneTime = DateUtils.timeToStringMinuteSecond(date);
        String messageTime;

        // A different calendar year always yields the last-year label, even one day back. A
        // message received on 31 December and viewed on 1 January shows last-year, not yesterday,
        // because the day-of-year comparison below only runs within one year.
        if (nowCal.get(Calendar.YEAR) != receiveCal.get(Calendar.YEAR)) {
            messageTime = context.getString(R.string.call_history_last_year);
        } else {
            if (nowCal.get(Calendar.DAY_OF_YEAR) == receiveCal.get(Calendar.DAY_OF_YEAR)) {
                // The pattern itself comes from a string resource; Locale.US keeps the formatted
                // output independent of the device language.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        context.getString(R.string.call_history_today), Locale.US);
                messageTime = context.getString(R.string.message_today) + sdf.format(date);
            } else if (nowCal.get(Calendar.DAY_OF_YEAR) - 1 == receiveCal.get(Calendar.DAY_OF_YEAR)) {
                messageTime = context.getString(R.string.call_history_yesterday) + phoneTime;
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        context.getString(R.string.message_before_yesterday), Locale.US);
                messageTime = sdf.format(date);
            }
        }

        holder.timeView.setText(messageTime);
        holder.userNameView.setText(title);
        holder.describeView.setText(describe);

        String fileUrl = data.getImgUrl();
        // An empty URL falls back to the bundled default picture; otherwise the view is made oval
        // and Glide loads the URL into it.
        if (TextUtils.isEmpty(fileUrl)) {
            holder.profileImage.setImageResource(R.drawable.ic_contact_detail_user_capture);
        } else {
            holder.profileImage.setOval(true);
            Glide.with(context).load(data.getImgUrl()).into(holder.profileImage);
        }

        // Title and description are written into every card's fields, so whichever card is visible
        // shows them.
        holder.successEnterpriseView.setText(data.getMsgTitle());
        holder.introduceView.setText(data.getMsgDesc());
        holder.requestNameView.setText(data.getMsgTitle());
        holder.requestAccountView.setText(phoneNum);

        // Listeners are replaced on every bind, so a reused holder reports the msgId and
        // enterprise id of its current row. Accept sends action "1" and reject "2", the same
        // values the status check above maps to the passed and rejected rows.
        holder.passView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (actionListener != null) {
                    actionListener.onAccept(msgId, enterprise, "1");
                }
            }
        });

        holder.rejectView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (actionListener != null) {
                    actionListener.onReject(msgId, enterprise, "2");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Row count is the list size; an empty list shows no rows.
        return messages.size();
    }

    /**
     * Looks up the child views once per inflated item so bindItem can set them without further
     * findViewById calls.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private TextView timeView;
        private RoundedImageView profileImage;
        private TextView userNameView;
        private TextView describeView;
        private RelativeLayout messageLayout;
        private RelativeLayout enterpriseLayout;
        private TextView successEnterpriseView;
        private TextView introduceView;
        private RelativeLayout applyJoinLayout;
        private RelativeLayout requestLayout;
        private RelativeLayout rejectLayout;
        private RelativeLayout passLayout;
        private TextView requestNameView;
        private TextView requestAccountView;
        private TextView passView;
        private TextView rejectView;
        private RoundedImageView requestImage;
        private TextView hasRejectView;
        private TextView titleUnused;

        public MessageViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            timeView = itemView.findViewById(R.id.tv_time);
            profileImage = itemView.findViewById(R.id.user_profile_picture);
            userNameView = itemView.findViewById(R.id.tv_user_name);
            describeView = itemView.findViewById(R.id.tv_describe);
            messageLayout = itemView.findViewById(R.id.rela_message);
            enterpriseLayout = itemView.findViewById(R.id.rela_enterprise);
            successEnterpriseView = itemView.findViewById(R.id.tv_success_enterprise);
            introduceView = itemView.findViewById(R.id.tv_introduce);
            applyJoinLayout = itemView.findViewById(R.id.rela_apply_join);
            requestLayout = itemView.findViewById(R.id.rela_request_layout);
            rejectLayout = itemView.findViewById(R.id.rela_reject_layout);
            passLayout = itemView.findViewById(R.id.rela_pass_layout);
            requestNameView = itemView.findViewById(R.id.tv_request_name);
            requestAccountView = itemView.findViewById(R.id.tv_request_account);
            passView = itemView.findViewById(R.id.tv_pass);
            rejectView = itemView.findViewById(R.id.tv_reject);
            requestImage = itemView.findViewById(R.id.user_request_image);
            hasRejectView = itemView.findViewById(R.id.tv_has_reject);
        }
    }

    public void setActionListener(OnMessageActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Callback for the request buttons: msgId identifies the message, enterpriseId comes from the
     * extra and may be null, and action is "1" for accept or "2" for reject.
     */
    public interface OnMessageActionListener {
        void onReject(String msgId, String enterpriseId, String action);

        void onAccept(String msgId, String enterpriseId, String action);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type. RecyclerView therefore reuses
        // a holder only for the position it was created for and never shares one card layout
        // between rows.
        return position;
    }
}

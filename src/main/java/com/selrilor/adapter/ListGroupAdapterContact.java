/*
 * Feeds an ExpandableListView of contacts split into named sections. The constructor sorts the
 * given users into lists of uids kept in a TreeMap, and the key order of that map fixes every
 * group position, so each adapter callback maps a position back to a name through that order. Rows
 * look up uids in the shared users map, which must hold every uid present in any list, because the
 * uid comparator and getChildView read it without null checks. update() applies presence and group
 * changes carried in a Bundle. The scroll callbacks record the visible window and pause avatar
 * loading until scrolling stops, and expansion state is stored per group name in the default
 * shared preferences and read back by expandGroup().
 */
package com.selrilor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrilor.R;
import com.selrilor.application.AvatarManager;
import com.selrilor.asyncimg.ImageUserDisplayer;
import com.selrilor.asyncimg.ViewReceivedCallback;
import com.selrilor.entity.Group;
import com.selrilor.entity.User;
import com.selrilor.util.AppUtil;
import com.selrilor.util.BitmapUtil;
import com.selrilor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as the adapter, the scroll listener and the group expand/collapse listener at once. The
 * same instance has to be registered for all three roles for the stored expansion state and the
 * scroll flags to stay current.
 */
public class ListGroupAdapterContact extends BaseExpandableListAdapter implements UpdateAdapter, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener,
        AbsListView.OnScrollListener {


    /**
     * Classe che rappresenta un gruppo. Un gruppo è formato dal layout
     * principale, dal titolo testuale del gruppo e dall'indicatore di
     * espansione.
     */
    private class ViewHolderGroup {
        /**
         * Header background; getGroupView picks its drawable by comparing the group name
         * case-insensitively with the special labels.
         */
        public RelativeLayout rootLayout;
        public TextView nameGroupView;
        public TextView textExpand;
    }


    /**
     * Classe che rappresenta un elemento di un gruppo. Ogni elemento contiene
     * un avatar (icona), lo stato (altro ImageView), il dispositivo, l'ultimo
     * messaggio, il nome visualizzato ed infine il counter per i messaggi non
     * letti.
     */
    private class ViewHolder {
        public RelativeLayout layout;

        /**
         * Set to the placeholder avatar on every bind and later filled by the ImageUserDisplayer
         * handed to the callback.
         */
        public ImageView icon;
        public ImageView show;
        public ImageView device;
        public TextView textLastMessage;

        public TextView name;

        public TextView countMsg;
        public LinearLayout layoutNotifyMessage;
    }

    /**
     * Constante che definisce lo stato della vista, usato per mostrare oppure
     * non mostrare mostrare lo stato testuale a fianco dell contatto.
     */
    private boolean viewStatus = false;


    /**
     * Label Offline
     */
    private String offlineLabel = "Offline";


    /**
     * Context
     */
    private Context context;

    /**
     * Label Preferredt
     */
    private String nameFavorite;

    /**
     * Label Open Chat
     */
    private String labelOpenChat;


    /**
     * Birthdays
     */
    private String labelbirthdays;


    /**
     * Callback per la ricezione delle immagini utente.
     */
    private ViewReceivedCallback imageReceivedCallback;


    /**
     * Comparatore di uid utenti basato sull'ordine naturale degli utenti.
     */
    private ComparatorGroup comparatorGroup;


    /**
     * Lista di utenti divisi in gruppi. Un utente puo' appartenere a più
     * gruppi, questa regola viene gestita nella formazione di questa lista
     * all'interno del costruttore E' un albero in quando mantiene la chiave
     * nell'ordine alfabetico, il comparatore sul gruppo.
     */
    private Map<String, List<String>> groups;


    /**
     * Utenti
     */
    private Map<String, User> users;


    /**
     * Oggetto di sincronizzazione
     */
    private Object lock;


    /**
     * Mappa di rappresentazione del counter di utenti in base ai gruppi
     */
    private Map<String, Integer> counter;


    /**
     * Preferenze
     */
    private SharedPreferences preferences;

    /**
     * Editor Preferenze
     */
    private SharedPreferences.Editor editPref;


    /**
     * Layers
     */
    private Drawable[] layers;

    /**
     * Icona compleanno
     */
    private Drawable drawableBirthday;


    /**
     * Icona ultimo messaggio
     */
    private Drawable iconMessage;
    /**
     * Avatar di default
     */
    private Bitmap unknown;


    /**
     * Mostra i compleanni
     */

    private boolean viewBirthdays = false;


    /**
     * Uid in evidenziazione
     */

    private String uidUpdate = null;

    /**
     * True durante lo scorrimento della lista: le immagini non vengono caricate
     */
    private boolean scroll=false;

    /**
     * Flat positions reported by onScroll: the first visible row and first plus visible count.
     * update() compares a user's sorted index against this range to decide whether a bundle
     * carrying "hash" needs a redraw.
     */
    private int startVisible=0;
    private int endVisible=0;

    /**
     * Text set by filter(). When it is non-empty, update() drops bundles whose user name does not
     * match it through AppUtil.ultraEquals; rows already present stay.
     */
    private String filter="";
    /**
     * Comparatore di gruppi: prima le conversazioni aperte, poi i preferiti,
     * infine gli altri gruppi in ordine alfabetico.
     */
    private class ComparatorNameGroup implements Comparator<String> {
        /**
         * The open-conversation label sorts before everything and favorites right after it. The
         * Offline and birthday labels get no special rank. The rest sort by String.compareTo,
         * which is case-sensitive: "Zoo" comes before "alpha" because uppercase letters sort
         * first.
         */
        public int compare(String a, String b) {
            if (a.equals(labelOpenChat) && !b.equals(labelOpenChat)) {
                return -1;
            } else if (b.equals(labelOpenChat) && !a.equals(labelOpenChat)) {
                return 1;
            } else if (a.equals(nameFavorite) && !b.equals(nameFavorite)) {
                return -1;
            } else if (b.equals(nameFavorite) && !a.equals(nameFavorite)) {
                return 1;
            }
            return a.compareTo(b);
        }
    }

    /**
     * Comparatore di uid utenti basato sull'ordine naturale degli utenti.
     */
    private class ComparatorGroup implements Comparator<String> {
        /**
         * Compara due uid di utenti confrontando gli utenti corrispondenti.
         */
        public int compare(String a, String b) {
            // A uid missing from users makes user1 null and throws NullPointerException here. For
            // this reason lists are trimmed to known uids before sorting, and update() stores the
            // user before any sort.
            final User user1 = users.get(a);
            final User user2 = users.get(b);
            return user1.compareTo(user2);
        }
    }


    /**
     * Crea un nuovo ListGroupAdapter data la lista di gruppi e la lista di
     * utenti.
     *
     * @param listUser
     *            uteniti del sistema
     * @param listGroup
     *            gruppi utente del sistema
     * @param context
     *            contesto android
     */
    public ListGroupAdapterContact(List<User> listUser, List<Group> listGroup, Context context,
            ViewReceivedCallback callback) {
        this.context=context;
        nameFavorite = context.getString(R.string.label_preferred);
        labelOpenChat = context.getString(R.string.label_open_conversations);
        labelbirthdays = context.getString(R.string.birthdays);

        // Names treated as special sections. Groups with these names keep all their members, while
        // any other group is cut down to online users; the map is only used for its keys.
        final Map<String, String> labels = new HashMap<String, String>();
        labels.put(nameFavorite, nameFavorite);
        labels.put(labelOpenChat, labelOpenChat);
        labels.put(labelbirthdays, labelbirthdays);
        labels.put(offlineLabel, offlineLabel);


        imageReceivedCallback = callback;
        comparatorGroup = new ComparatorGroup();
        lock = new Object();
        counter = new HashMap<String, Integer>();

        // Expansion state and the options read below live in the default preferences of the
        // application context.
        preferences = PreferenceManager.getDefaultSharedPreferences(context
                .getApplicationContext());
        editPref = preferences.edit();

        counter = new HashMap<String, Integer>();
        // Keyed with ComparatorNameGroup, so iteration order, and with it every group position,
        // follows the order defined there.
        groups = new TreeMap<String, List<String>>(new ComparatorNameGroup());
        users = new HashMap<String, User>();

        // Birthday section is only built when this preference is on; it defaults to off.
        viewBirthdays = preferences.getBoolean("show_group_birthdays", false);

        for (final User user : listUser) {
            // utenti generici
            users.put(user.getUid(), user);

            // Each offline user lands in the Offline section, which is created on first need. This
            // list stays in input order unless a group with the same name below replaces it.
            if (!user.isOnline()) {
                final List<String> offList = groups.get(offlineLabel);
                if(offList == null){
                    final List<String> offList1 = new LinkedList<String>();
                    offList1.add(user.getUid());
                    groups.put(offlineLabel, offList1);
                }else{
                    groups.get(offlineLabel).add(user.getUid());
                }
            }

            if(user.isBirthDay() && viewBirthdays){
                final List<String> birtList = groups.get(labelbirthdays);
                if(birtList == null){
                    final List<String> birtList1 = new LinkedList<String>();
                    birtList1.add(user.getUid());
                    groups.put(labelbirthdays, birtList1);
                }else{
                    groups.get(labelbirthdays).add(user.getUid());
                }
            }

        }

        for (final Group g : listGroup) {
            List<String> list = g.getUsersGroup();

            // For ordinary groups a new list keeps only uids that are both known and online, so
            // offline members appear only under Offline. Example: members [a, b, c], where b is
            // offline and c has no User, give [a].
            if (!labels.containsKey(g.getName())) {
                final List<String> l = new LinkedList<String>();
                for (final String uid : list) {
                    if(users.get(uid)!=null){
                        if (users.get(uid).isOnline()) {
                            l.add(uid);
                        }
                    }
                }
                list = l;
            }

            // Special groups keep their offline members but still lose uids with no User. This
            // keeps comparatorGroup from meeting a null on the next line.
            list.retainAll(users.keySet());
            Collections.sort(list, comparatorGroup);
            // A group whose name equals the Offline or birthday label replaces the list built in
            // the first loop.
            groups.put(g.getName(), list);
            counter.put(g.getName(), list.size());
        }

        // The Offline count is taken after the group loop, so it reflects the list that ended up
        // stored.
        List<String> offList = groups.get(offlineLabel);
        if (offList != null) {
               counter.put(offlineLabel,groups.get(offlineLabel).size());
        }

        // Two colour layers that animationItem fades between when a row is highlighted.
        layers = new Drawable[2];

        layers[0] = new ColorDrawable(0xFFF3DBDC);
        layers[1] = new ColorDrawable(0xFFEFEFEF); // bianco

        unknown = AvatarManager.getCroppedBitmap( AvatarManager.loadBitmap(context, R.drawable.unknown),20 );

        final float density = BitmapUtil.getDensity(context);
        // setCompoundDrawables draws with the drawable's own bounds, so bounds are set once here.
        // The birthday icon is scaled by density, so 16 × 2.0 gives 32 px, while iconMessage below
        // stays at 16 raw pixels.
        drawableBirthday = context.getResources().getDrawable(R.drawable.birthday);
        drawableBirthday.setBounds(0, 0, (int) (16 * density), (int) (16 * density));

        iconMessage = context.getResources().getDrawable(R.drawable.conversations);
        iconMessage.setBounds(0, 0, 16, 16);

    }

    /**
     * Espande i gruppi in base allo stato precedentemente salvato nelle
     * preferenze.
     *
     * @param view
     *            lista espandibile
     */
    public void expandGroup(ExpandableListView view) {
        // n follows each key's position in TreeMap order, the same order getNameGroup uses. The
        // preference key is the group name and defaults to true, so groups never collapsed open
        // expanded.
        int n = 0;
        for (final String group : groups.keySet()) {
            final boolean b = preferences.getBoolean(group, true);
            if (b) {
                view.expandGroup(n);
            }
            n++;
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(getNameGroup(groupPosition)).size();
    }

    /**
     * Ritorna il nameGroup dato un offset positivo.
     *
     * @param groupPosition
     *            posizioine del gruppo
     * @return nome del gruppo sotto forma di stringa
     */
    private String getNameGroup(int groupPosition) {
        // Builds an array of the keys in comparator order on every call, so each lookup costs time
        // linear in the number of groups. A position past the last group throws
        // ArrayIndexOutOfBoundsException.
        final Object[] objs = groups.keySet().toArray();
        return (String) objs[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(getNameGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are unique only within one group, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates and caches the child views once; recycled rows reuse the ViewHolder stored in
        // the tag.
        if (convertView == null) {
            final LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_contact, null);

            viewHolder = new ViewHolder();

            viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.itemchannel);
            viewHolder.name = (TextView) convertView.findViewById(R.id.TextViewName);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.ImageViewUser);
            viewHolder.show = (ImageView) convertView.findViewById(R.id.ImageViewShow);
            viewHolder.layoutNotifyMessage = (LinearLayout) convertView.findViewById(R.id.layoutRight);
            viewHolder.countMsg = (TextView) convertView.findViewById(R.id.TextViewMsgCount);
            viewHolder.textLastMessage = (TextView) convertView.findViewById(R.id.textViewLastMessage);
            viewHolder.device=(ImageView) convertView.findViewById(R.id.imageViewDevice);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final String uid = getChild(groupPosition, childPosition).toString();
        final User user = users.get(uid);

        if (user.getCountMsgNotRead() > 0) {
            viewHolder.countMsg.setText(user.getCountMsgNotRead() + "");
            viewHolder.layoutNotifyMessage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.layoutNotifyMessage.setVisibility(View.GONE);
        }


        viewHolder.name.setText(user.getFullName());

        // Reset to the placeholder first, because convertView may be a recycled row still showing
        // another user's avatar.
        viewHolder.icon.setImageBitmap(unknown);

        // While scrolling no displayer is created, so the placeholder stays until
        // onScrollStateChanged reaches idle and redraws the list.
        if(!scroll) {
            ImageUserDisplayer displayer = new ImageUserDisplayer(context, viewHolder.icon, user, false);
            // uidUpdate names the user touched by the last membership update. Only that row, and
            // only when the user is online, gets the animated image and the background fade; any
            // onScroll call clears the name.
            if(uidUpdate==null){
                displayer.setAnimation(false);
            }else if(uidUpdate.equals(user.getUid()) && user.isOnline()) {
                displayer.setAnimation(true);
                animationItem(viewHolder.layout);
            }
            imageReceivedCallback.onDisplayerReceived(displayer);
        }




        // The last message takes precedence over the status text. Each branch sets visibility and
        // compound drawables explicitly because a recycled row keeps the previous user's settings.
        // Example: a 120-character message goes through StringUtil.truncate with a limit of 50.
        if(user.getLastMessage()!=null && user.getLastMessage().length()>0){
            viewHolder.textLastMessage.setText(StringUtil.truncate(user.getLastMessage(),50));
            viewHolder.textLastMessage.setVisibility(View.VISIBLE);
            viewHolder.textLastMessage.setCompoundDrawables(iconMessage,null,null,null);
        }else if(viewStatus && user.getStatus()!=null && user.getStatus().length()>0){
            viewHolder.textLastMessage.setText(user.getStatus());
            viewHolder.textLastMessage.setVisibility(View.VISIBLE);
            viewHolder.textLastMessage.setCompoundDrawables(null,null,null,null);

        }else{
            viewHolder.textLastMessage.setVisibility(View.GONE);
        }


        if(user.isBirthDay()) {
            viewHolder.name.setCompoundDrawables(null, null,drawableBirthday,null);
        }else{
            viewHolder.name.setCompoundDrawables(null, null,null,null);
        }

        // Away is checked before online, so an away user shows the away icon whatever isOnline
        // returns.
        if (user.isAway()) {
            viewHolder.show.setImageResource(R.drawable.presence_away);
        } else {
            if (user.isOnline()) {
                viewHolder.show.setImageResource(R.drawable.presence_online);
            } else {
                viewHolder.show.setImageResource(R.drawable.presence_offline);
            }
        }
        // Device names must match exactly; null or any other value hides the icon.
        if(user.getDevice()!=null && user.getDevice().equals("Android")){
            viewHolder.device.setVisibility(View.VISIBLE);
            viewHolder.device.setImageResource(R.drawable.device_android_gr);
        }else if(user.getDevice()!=null && user.getDevice().equals("iOS")){
            viewHolder.device.setVisibility(View.VISIBLE);
            viewHolder.device.setImageResource(R.drawable.device_apple_gr);
        }else{
            viewHolder.device.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Animazione
     */
    private void animationItem(View view){
        // Fades the background from layers[0] to layers[1] over 2000 ms, starting immediately on
        // the row being bound.
        TransitionDrawable trans = new TransitionDrawable(layers);
        view.setBackgroundDrawable(trans);
        trans.startTransition(2000);
    }



    @Override
    public Object getGroup(int groupPosition) {
        // Returns the uid list of the group, not its name.
        return groups.get(getNameGroup(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        ViewHolderGroup viewHolderGroup;

        if (convertView == null) {
            final LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.itemgroup, null);

            viewHolderGroup = new ViewHolderGroup();

            viewHolderGroup.rootLayout = (RelativeLayout) convertView
                    .findViewById(R.id.itemchannelgroup);
            viewHolderGroup.nameGroupView = (TextView) convertView.findViewById(R.id.groupNameText);
            viewHolderGroup.textExpand=(TextView) convertView.findViewById(R.id.textViewExpand);

            convertView.setTag(viewHolderGroup);
        } else {
            viewHolderGroup = (ViewHolderGroup) convertView.getTag();
        }

        // Expansion marker is set on every bind because header views are recycled.
        if(isExpanded){
            viewHolderGroup.textExpand.setText("-");
        }else{
            viewHolderGroup.textExpand.setText("+");
        }

        final String group = getNameGroup(groupPosition);

        // Special sections are matched case-insensitively here, while ComparatorNameGroup ranks
        // them with exact equals.
        if (group.equalsIgnoreCase(labelOpenChat)) {
            viewHolderGroup.rootLayout.setBackgroundResource(R.drawable.back_green_min_round);
        } else if (group.equalsIgnoreCase(nameFavorite)) {
            viewHolderGroup.rootLayout.setBackgroundResource(R.drawable.back_orange_min_round);
        } else if (group.equalsIgnoreCase(offlineLabel)) {
            viewHolderGroup.rootLayout.setBackgroundResource(R.drawable.back_gray_min_round);
        } else if (group.equalsIgnoreCase(labelbirthdays)) {
            viewHolderGroup.rootLayout.setBackgroundResource(R.drawable.back_red_min_round);
        }else {
            viewHolderGroup.rootLayout.setBackgroundResource(R.drawable.back_blue_min_round);
        }

        // Shows the upper-cased name and the current list size. Example: "work" holding three uids
        // becomes "WORK (3)".
        viewHolderGroup.nameGroupView.setText(group.toUpperCase(Locale.getDefault()) + " (" + groups.get(group).size()
                + ")");

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * @return true se lo stato è abilitato, false altrimenti
     */
    public boolean isViewStatus() {
        return viewStatus;
    }

    @Override
    public void setViewStatus(boolean viewStatus) {
        this.viewStatus = viewStatus;
    }

    /**
     * Empties groups, counters and users under lock. No change notification is sent, so the caller
     * has to notify the list afterwards.
     */
    public void clear() {
        synchronized (lock) {
            groups.clear();
            counter.clear();
            users.clear();
        }
    }

    /**
     * Counts distinct users known to the adapter, not rows: a user listed in two groups counts
     * once.
     */
    public int getCount() {
        synchronized (lock) {
            return users.size();
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // Stores the collapsed state under the group name, the same key expandGroup reads. commit
        // writes synchronously before returning.
        final String nameGroup = getNameGroup(groupPosition);
        editPref.putBoolean(nameGroup, false);
        editPref.commit();
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Mirrors onGroupCollapse and stores true for the expanded group.
        final String nameGroup = getNameGroup(groupPosition);
        editPref.putBoolean(nameGroup, true);
        editPref.commit();
    }


    @Override
    public void update(Object object) {
        // Only Bundles are handled; any other object is ignored. The User comes under "user".
        // Without "hash" the group lists are rebuilt for that user; with "hash" only the lighter
        // redraw path below runs.
        if(object instanceof  Bundle){
            final Bundle bundle = (Bundle)object;
            final User item=bundle.getParcelable("user");

            // An active filter rejects non-matching users before any list is touched.
            if(filter!=null && filter.length()>0) {
                if(!AppUtil.ultraEquals(item.getFullName(), filter)){
                    return;
                }
            }

            if(!bundle.containsKey("hash")){

                final ArrayList<String> add = bundle.getStringArrayList("group");

            // The user is stored before any sort, so comparatorGroup can resolve the uid even for
            // a user seen for the first time.
            users.put(item.getUid(), item);
            if (!item.isOnline()) {

                // An offline user with unread messages needs the open-conversation group. It is
                // created here so the loop below adds the uid to it.
                if(item.getCountMsgNotRead() > 0 && groups.get(labelOpenChat)==null){
                    groups.put(labelOpenChat, new LinkedList<String>());
                }

                // Removals are collected and applied after the loop, because removing TreeMap keys
                // while iterating keySet would throw ConcurrentModificationException. The uid also
                // leaves Offline itself, so the add further down never duplicates it. Example:
                // with Work [u] and Offline [u, v], Work empties and is dropped, and Offline
                // becomes [v].
                final List<String> remove = new LinkedList<String>();
                for (final String g : groups.keySet()) {
                    if (g.equals(labelOpenChat) && item.getCountMsgNotRead() > 0) {
                        List<String> list = groups.get(g);
                        if (!list.contains(item.getUid())) {
                            list.add(item.getUid());
                        }
                    } else {
                        final List<String> list = groups.get(g);
                        list.remove(item.getUid());
                        if (list.isEmpty()) {
                            remove.add(g);
                        }
                    }
                }
                for (final String g : remove) {
                    groups.remove(g);
                }
                remove.clear();
                // The Offline group comes back when it was emptied or never made, unless offline
                // contacts are hidden.
                if (!groups.containsKey(offlineLabel) && preferences.getBoolean("view_contact_offline", true)) {
                    groups.put(offlineLabel, new LinkedList<String>());
                }
                // When offline contacts are hidden and the group was dropped, the uid stays only
                // in open conversations, if it was added there.
                if (groups.containsKey(offlineLabel)) {
                    groups.get(offlineLabel).add(item.getUid());
                    Collections.sort(groups.get(offlineLabel), comparatorGroup);
                }
            } else {
                // l'utente è online
                if (add != null) {
                    // imposta gli altri gruppi di cui l'utente fa parte
                    for (final String g : add) {
                        // A missing group is created holding the uid. The contains check then
                        // prevents a second copy, and the counter follows the list size.
                        List<String> l = groups.get(g);
                        if (l == null) {
                            l = new LinkedList<String>();
                            l.add(item.getUid());
                            groups.put(g, l);
                            counter.put(g, l.size());
                        }
                        if (!l.contains(item.getUid())) {
                            l.add(item.getUid());
                            groups.put(g, l);
                            counter.put(g, l.size());
                        }
                        Collections.sort(l, comparatorGroup);
                    }
                    // rimuove l'utente dal gruppo offline
                    if (groups.containsKey(offlineLabel)) {
                        // The offline list is shortened but kept even when it becomes empty, so an
                        // empty Offline header can remain.
                        groups.get(offlineLabel).remove(item.getUid());
                        Collections.sort(groups.get(offlineLabel), comparatorGroup);
                    }
                } else {
                    // Without a group list the user only leaves Offline; other memberships stay as
                    // they were.
                    if (groups.containsKey(offlineLabel)) {
                        groups.get(offlineLabel).remove(item.getUid());
                        Collections.sort(groups.get(offlineLabel), comparatorGroup);
                    }
                }
            }


            // Marks the user for the highlight that getChildView applies on the redraw this
            // triggers.
            uidUpdate=item.getUid();
            notifyDataSetChanged();
            }else{
                // Sorts all known users by their natural order and redraws only if the user's
                // index falls inside the last window from onScroll. Example: start 10, end 18 and
                // index 12 redraws, index 25 does not. A user not found gives -1 and is skipped.
                final LinkedList<User> us=new LinkedList<User>(users.values());
                Collections.sort(us);
                int n=us.indexOf(item);
                if(n>=startVisible && n<=endVisible){
                    notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void setImageReceivedCallback(ViewReceivedCallback callback) {
        imageReceivedCallback = callback;
    }

    public void removeFavorite(User user) {
        // Drops the favorites section when its last uid goes, and redraws only if the section
        // existed.
        if(groups.containsKey(nameFavorite)){
            final List<String> list=groups.get(nameFavorite);
            list.remove(user.getUid());
            if(list.isEmpty()){
                groups.remove(nameFavorite);
            }
            notifyDataSetChanged();
        }
    }

    @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // endVisible is first plus count, one past the last visible flat position: 10 and 8 give
        // 10 and 18. Clearing uidUpdate stops the highlight from replaying on later redraws.
        final int b=firstVisibleItem+visibleItemCount;
        this.startVisible= firstVisibleItem;
        this.endVisible= b;
        this.uidUpdate=null;

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Returning to idle clears the flag and redraws, so avatars skipped during the scroll are
        // requested.
        if(scrollState==SCROLL_STATE_IDLE){
            scroll=false;
            notifyDataSetChanged();
        }else{
            scroll=true;
        }
    }

    @Override
    public void filter(String text) {
        // Only stores the text. It affects later update() calls and does not re-filter the rows
        // already shown.
        filter=text;
    }

    @Override
    public void ping() {
        // Forces a redraw without changing any data.
        notifyDataSetChanged();
    }
}

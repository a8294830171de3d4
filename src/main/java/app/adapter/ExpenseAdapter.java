/*
 * Lists expense records as rows and ends the list with a summary row that shows how many entries
 * there are. The constructor appends a FooterItem placeholder when the list is not empty. getView
 * recognises that placeholder by its type and shows only a count for it. Every other row shows the
 * car, category colour and icon, date, description, fuel details for a FuelExpense, and the cost.
 * Taps and long presses go to the public listener with the Expense2 stored as the view's tag, and
 * presses highlight the row with the theme's surface border colour.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.ColorIds;
import app.data2.Expense;
import app.data2.Expense2;
import app.data2.FuelExpense;
import app.data2.ListItem;
import app.route.AppSettings;
import app.route.ThemeAttrs;
import app.route.DistanceFormatter;
import app.theme.AppTheme;
import car.Car2;

import java.text.NumberFormat;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import com.dravavik.freelogbook.R;

public class ExpenseAdapter extends ArrayAdapter
{
    /**
     * Joda-Time short date style for the default locale, used to print each row's date.
     */
    private DateTimeFormatter dateFormat = DateTimeFormat.shortDate();
    /**
     * Field initialisers run after the super constructor, so getContext already works here. The
     * unit comes from the active setting at construction and stays fixed for this adapter.
     */
    private final DistanceFormatter formatter = new DistanceFormatter(AppSettings.getActiveUnit(getContext()));
    /**
     * Built once in the constructor from the default-locale currency symbol, a slash and the
     * volume unit label. It is appended after each cost-per-volume figure.
     */
    String costUnit;

    public ExpenseAdapter(Context context, int textViewResourceId, List objects)
    {
        super(context, textViewResourceId, objects);

        costUnit  = NumberFormat.getCurrencyInstance().getCurrency().getSymbol() + "/" + formatter.getVolumeUnitLabel(getContext());

        // The footer is added only to a non-empty list, so an empty list shows no count row. It is
        // inserted at index getCount, which makes it the last row at construction.
        if(this.getCount() > 0)
            this.insert(new FooterItem(), this.getCount());
    }

    /**
     * Public and read only when a click fires, so it can be set after rows are bound.
     */
    public OnExpenseClickListener listener;
    public interface OnExpenseClickListener
    {
        void onItemClick( Expense2 product );

        void onItemLongClick( Expense2 product);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Expense2 item = (Expense2)getItem(position);

        View view = convertView;
        if (view == null)
        {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.expense_row, null);
        }

        if (item != null)
        {
            // For the footer row the content is hidden and only the count shows. The count is
            // getCount minus one, which leaves out the footer itself. For example, three expenses
            // plus the footer give 4 rows, and the text reads 3 followed by the entries string.
            if( item instanceof FooterItem )
            {
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.content_layout );
                layout.setVisibility(View.GONE);

                TextView count = (TextView) view.findViewById(R.id.count_text);
                count.setVisibility(View.VISIBLE);
                count.setText( (this.getCount() - 1) + " " + this.getContext().getResources().getString(R.string.entries));

                // The handlers are cleared because the view may be a recycled expense row that
                // still carries them, which would otherwise make the footer respond to taps.
                view.setOnClickListener( null);
                view.setOnTouchListener( null );
                view.setOnLongClickListener( null);
            }
            else
            {
                // Visibility is reset for the opposite case: a recycled footer view has its
                // content hidden and its count shown.
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.content_layout );
                layout.setVisibility(View.VISIBLE);

                TextView count = (TextView) view.findViewById(R.id.count_text);
                count.setVisibility( View.GONE );

                // The click handlers read this tag when they fire and pass it to the listener.
                view.setTag(item);

                TextView car = (TextView) view.findViewById(R.id.car);
                TextView category = (TextView) view.findViewById(R.id.category);
                TextView time = (TextView) view.findViewById(R.id.date);
                TextView description = (TextView) view.findViewById(R.id.description);
                TextView costView = (TextView) view.findViewById(R.id.cost);
                TextView details = (TextView) view.findViewById(R.id.details);
                View color = view.findViewById(R.id.color_bar);
                ImageView icon = (ImageView) view.findViewById(R.id.icon);

                // The car view is shown only when a car is present; otherwise it is hidden, so a
                // recycled row does not show the previous car.
                Car2 vehicle = null;
                if(item.getCar() != null)
                {
                    car.setVisibility(View.VISIBLE);
                    vehicle = item.getCar();
                    car.setText(vehicle.toString());
                }
                if(vehicle == null)
                {
                    car.setVisibility(View.GONE);
                }

                ListItem type = null;
                if(item.getCategory() != null)
                {
                    category.setVisibility(View.VISIBLE);
                    type = item.getCategory();

                    if (type.getTitle() != null)
                    {
                        category.setText(type.getTitle());
                    }
                    // If these calls raise Resources.NotFoundException, the stack trace is printed
                    // and binding continues with the rest of the row.
                    try{
                        if (type.getColor() != null)
                        {
                            color.setBackgroundColor(type.getColor());
                        }
                    }
                    catch (Resources.NotFoundException e){
                        e.printStackTrace();
                    }

                    try{
                        if (type.getIcon() != null)
                        {
                            icon.setImageResource(ThemeAttrs.getThemeResourceId(getContext(), type.getIcon()));
                        }
                    }
                    catch (Resources.NotFoundException e){
                        e.printStackTrace();
                    }
                }
                // Without a category, the icon is cleared and the colour bar falls back to
                // ColorIds.firstColorId, so no colour or icon is left over from a recycled row.
                if(type == null)
                {
                    category.setVisibility(View.GONE);
                    icon.setImageDrawable(null);
                    color.setBackgroundColor(
                            getContext().getResources().getColor(ColorIds.firstColorId));
                }

                // A null time hides the date view instead of printing empty text.
                if (item.getTime() != null)
                {
                    time.setVisibility(View.VISIBLE);
                    time.setText(dateFormat.print(item.getTime()));
                } else {
                    time.setVisibility(View.GONE);
                }

                if (item.getDescription() != null &&
                        !item.getDescription().equals(""))
                {
                    description.setText(item.getDescription());
                    description.setVisibility(View.VISIBLE);
                }
                else
                {
                    description.setVisibility(View.GONE);
                }

                // Collects the detail text. It stays empty for anything that is not a FuelExpense,
                // and an empty text hides the details view further down.
                StringBuilder info = new StringBuilder();
                if (item instanceof FuelExpense)
                {
                    details.setVisibility(View.VISIBLE);

                    FuelExpense business = (FuelExpense) item;

                    // Adds the volume with its unit label and a trailing space, then the cost per
                    // volume followed by costUnit. Each part is skipped when its value is null.
                    if (business.getLiter() != null)
                    {
                        NumberFormat liter = DistanceFormatter.twoDecimalFormat();
                        info.append(liter.format(business.getLiter()));
                        info.append(formatter.getVolumeUnitLabel(getContext()));
                        info.append(" ");
                    }

                    if (business.getCostPerLiter() != null)
                    {
                        NumberFormat consumption = DistanceFormatter.threeDecimalFormat();
                        info.append(consumption.format(business.getCostPerLiter()));
                        info.append(costUnit);
                    }

                    // The average goes on a new line only if something came before it. A record
                    // with only an average therefore shows it on the first line, with no leading
                    // newline.
                    if( business.getAvgConsumption() != null )
                    {
                        if (info.length() > 0)
                            info.append("\n");

                        NumberFormat consumption = DistanceFormatter.oneDecimalFormat();
                        info.append(consumption.format(business.getAvgConsumption()));
                        info.append('Ø');
                    }
                }

                // Visibility is decided from the final text, which overrides the VISIBLE set above
                // when a fuel record has no values at all.
                if (info.length() == 0)
                {
                    details.setVisibility(View.GONE);
                } else
                    {
                    details.setVisibility(View.VISIBLE);
                    details.setText(info.toString());
                }

                // The cost is formatted and followed by DistanceFormatter.currencySymbol, not
                // costUnit. A null cost hides the view.
                StringBuilder amount = new StringBuilder();
                if (item.getCost() != null)
                {
                    NumberFormat cur = DistanceFormatter.twoDecimalFormat();
                    amount.append(cur.format(item.getCost()));
                    amount.append(DistanceFormatter.currencySymbol());
                }
                if (amount.length() == 0)
                {
                    costView.setVisibility(View.GONE);
                }
                else
                {
                    costView.setVisibility(View.VISIBLE);
                    costView.setText(amount.toString());
                }

                // Returning false lets click and long-click still fire. The highlight is removed
                // on both up and cancel, so a press that slides off the row does not leave it
                // coloured.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch( event.getAction() )
                        {
                            case MotionEvent.ACTION_DOWN:
                                // highlight the row while it is pressed
                                v.setBackgroundColor(getContext().getResources().getColor(
                                        AppTheme.getInstance(getContext()).getSurfaceBorderColor()));
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                v.setBackgroundDrawable(null);
                                break;
                            case MotionEvent.ACTION_UP:
                                v.setBackgroundDrawable(null);
                                break;
                        }
                        return false;
                    }
                });

                view.setOnLongClickListener( new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        if (listener != null)
                            listener.onItemLongClick((Expense2) v.getTag());
                        // Returning true consumes the long press, so no click is delivered when
                        // the finger lifts.
                        return true;
                    }
                });

                // Click and long-click handlers are set again on every bind, so a recycled footer
                // view gets them back when it shows an expense.
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                            listener.onItemClick((Expense2) v.getTag());
                    }
                });
            }
        }
        return view;
    }

    /**
     * Placeholder Expense used only as the summary row. Every getter returns null and every setter
     * does nothing, so it carries no data. getView checks for this type before reading any field,
     * and getCount includes it, which is why the count text subtracts one.
     */
    class FooterItem implements Expense
    {

        @Override
        public String getName()
        {
            return null;
        }

        @Override
        public Long getPrimeKey()
        {
            return null;
        }

        @Override
        public void setPrimeKey(Long primeKey)
        {

        }

        @Override
        public Long getVersion()
        {
            return null;
        }

        @Override
        public void setVersion(Long version)
        {

        }

        @Override
        public Long getDataVersionSinceLastSync()
        {
            return null;
        }

        @Override
        public void setDataVersionSinceLastSync(Long dataVersionSinceLastSync)
        {

        }

        @Override
        public Long getRemoteId()
        {
            return null;
        }

        @Override
        public void setRemoteId(Long remoteId)
        {

        }

        @Override
        public Long getJourneyId()
        {
            return null;
        }

        @Override
        public void setJourneyId(Long journeyId)
        {

        }

        @Override
        public LocalDateTime getTime()
        {
            return null;
        }

        @Override
        public void setTime(LocalDateTime time)
        {

        }

        @Override
        public Integer getMileage()
        {
            return null;
        }

        @Override
        public void setMileage(Integer mileage)
        {

        }

        @Override
        public Float getCost()
        {
            return null;
        }

        @Override
        public void setCost(Float cost)
        {

        }

        @Override
        public void setAltitute(Double altitute)
        {

        }

        @Override
        public void setLatitude(Double latitude)
        {

        }

        @Override
        public void setLongitude(Double longitude)
        {

        }

        @Override
        public void setPlaceId(String placeId)
        {

        }

        @Override
        public String getAdress()
        {
            return null;
        }

        @Override
        public void setAdress(String adress)
        {

        }

        @Override
        public String getPlaceName()
        {
            return null;
        }

        @Override
        public void setPlaceName(String placeName)
        {

        }

        @Override
        public String getDescription()
        {
            return null;
        }

        @Override
        public void setDescription(String description)
        {

        }

        @Override
        public void setIsDeleted(Boolean isDeleted)
        {

        }

        @Override
        public Long getCarId()
        {
            return null;
        }

        @Override
        public void setCarId(Long carId)
        {

        }

        @Override
        public Long getCategoryId()
        {
            return null;
        }

        @Override
        public void setCagegoryId(Long cagegoryId)
        {

        }

        @Override
        public String getRemoteImageUrl()
        {
            return null;
        }

        @Override
        public void setRemoteImageUrl(String remoteImageUrl)
        {

        }

        @Override
        public String getImageUrl()
        {
            return null;
        }

        @Override
        public void setImageUrl(String imageUrl)
        {

        }

        /**
         * These return null like the other getters. They are never reached for this type, because
         * the footer branch in getView is taken before the car and category code.
         */
        @Override
        public Car2 getCar()
        {
            return null;
        }

        @Override
        public ListItem getCategory()
        {
            return null;
        }
    }
}

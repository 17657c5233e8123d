/*
 * Lists the 22 effects that CamBooth offers, and each row shows a title, a description and a
 * picture taken from imgid at the row's id. EffectAdapter builds each row from R.layout.list and
 * reuses row views through a ViewHolder kept in the view's tag. Tapping a row's picture sends
 * RESULT_FIRST_USER plus the row id back to the caller and closes the screen. The activity has no
 * list-item click handler, so the picture is the only place where a choice is made.
 */
package daltadex.android.camerabooth;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

public class CamBoothEffect extends ListActivity {

	/**
	 * Indexed by EffectData.id, so its order must follow the ids 0 to 21 given in onCreate; it
	 * holds 22 entries, one per row.
	 */
	private Integer[] imgid={ 
			R.drawable.effect1,
			R.drawable.effect2,
			R.drawable.effect13,
			R.drawable.effect3,
			R.drawable.effect12,
			R.drawable.effect4,
			R.drawable.effect5,
			R.drawable.effect6,
			R.drawable.effect7,
			R.drawable.effect9,
			R.drawable.effect11,
			R.drawable.effect20,
			R.drawable.effect19,
			R.drawable.effect18,
			R.drawable.effect16,
			R.drawable.effect17,
			R.drawable.effect14,
			R.drawable.effect15,
			R.drawable.effect21,
			R.drawable.effect23,
			R.drawable.effect22,
			R.drawable.effect24
			};


	
	private LayoutInflater inflater;
	private Vector<EffectData> data;
	EffectData rd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cambootheffect);
		inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Each id goes back through the result code and becomes a case number in
		// CamBooth.changeEffect, so the ids must stay 0 to 21 and in step with imgid.
		data =new Vector<EffectData>();

		data.add(new EffectData(0,"Sobel","The standard sobel effect"));
		data.add(new EffectData(1,"GrainyHeavy","Grainy black white view"));
		data.add(new EffectData(2,"Colorful","Grainy black white view"));
		data.add(new EffectData(3,"CHALK","Grainy black white view"));
		data.add(new EffectData(4,"SobelColor","Grainy black white view"));
		data.add(new EffectData(5,"CelShade","Grainy black white view"));
		data.add(new EffectData(6,"Pencil","Grainy black white view"));
		data.add(new EffectData(7,"BlackAndWhite","Grainy black white view"));
		data.add(new EffectData(8,"Thermal","Grainy black white view"));
		data.add(new EffectData(9,"GrainySoft","Grainy black white view"));
		data.add(new EffectData(10,"SilverSurfer","Grainy black white view"));
		data.add(new EffectData(11,"BlackLight","Grainy black white view"));
		data.add(new EffectData(12,"DarkDimension","Grainy black white view"));
		data.add(new EffectData(13,"Gold","Grainy black white view"));
		data.add(new EffectData(14,"OldStyleBW","Grainy black white view"));
		data.add(new EffectData(15,"ColdSight","Grainy black white view"));
		data.add(new EffectData(16,"RGB","Grainy black white view"));
		data.add(new EffectData(17,"Posterize","Grainy black white view"));
		data.add(new EffectData(18,"BRY","Grainy black white view"));
		data.add(new EffectData(19,"DarkCorners","Grainy black white view"));
		data.add(new EffectData(20,"Coolred","Grainy black white view"));
		data.add(new EffectData(21,"Coolred","Grainy black white view"));
		
		
		// The layout passed here is not used for rows, because getView inflates R.layout.list
		// itself.
		EffectAdapter adapter= new EffectAdapter(
				this,
				R.layout.cambootheffect,
				R.id.title,
				data);

		// attach the adapter to the list 
		setListAdapter(adapter);

		// Enable text filtering on the list
		getListView().setTextFilterEnabled(true);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	private class EffectAdapter  extends ArrayAdapter<EffectData> {

		public EffectAdapter(Context context, int resource,
				int textViewResourceId, List<EffectData> objects) {
			super(context, resource, textViewResourceId, objects);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final EffectData rowData= getItem(position);
			ViewHolder holder;

			if (convertView==null) {
				convertView= inflater.inflate(R.layout.list, null);
				holder =new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			holder =(ViewHolder) convertView.getTag();

			TextView text =holder.getTitle();
			text.setText(rowData.title);
			text =holder.getDescription();
			text.setText(rowData.description);
			ImageView img =holder.getImage();
			img.setImageResource(imgid[rowData.id]);
			// rowData is final and bound to the current position, so the listener returns the id
			// of the row this view shows now; each bind replaces the previous listener.
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The id is offset by RESULT_FIRST_USER, so choosing id 0 does not look the
					// same to the caller as backing out.
					setResult(RESULT_FIRST_USER + rowData.id);
					finish();

				}
			});
			return convertView;

		}

		/**
		 * Looks up each child view the first time it is asked for and keeps it, so later binds of
		 * the same row view skip findViewById.
		 */
		private class ViewHolder {

			private View mRow;
			private TextView title = null;
			private TextView description =null;
			private ImageView imgView =null;



			public ViewHolder(View row) {
				mRow =row;
			}
			public TextView getTitle() {
				if (null==title) {
					title =(TextView) mRow.findViewById(R.id.title);
				}
				return title;
			}
			public TextView getDescription() {
				if (null==description) {
					description =(TextView) mRow.findViewById(R.id.detail);
				}
				return description;
			}
			public ImageView getImage() {
				if (null==imgView) {
					imgView =(ImageView) mRow.findViewById(R.id.img);
				}
				return imgView;
			}}
	}
	
	private class EffectData{

		EffectData(int id,String title,String description){
			this.id=id;
			this.title =title;
			this.description=description;
		}	
		protected int id;
		protected String title;
		protected String description;

		/**
		 * The list's text filter compares typed text with this string, so filtering matches words
		 * from the id, the title and the description.
		 */
		@Override
		public String  toString() {
			return  id+" "+title+" "+description;
		}
	}}

package com.dormevex.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.GalleNor.BallUltimatess_titaniumpokesapphire.R;
import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class game extends Activity {
	private String ads_banner = "YOUR_BANNER_AD_UNIT_ID", ads_interticial = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	private int alto, ancho;
	private LinearLayout layout_ads;
	private RelativeLayout layout_general;
	InterstitialAd mInterstitialAd;

	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStart() {
		super.onStart();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStart(this);
		InjectionUtils.END_INJECTION();
	}

	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStop() {
		super.onStop();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStop(this);
		InjectionUtils.END_INJECTION();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Enhance.onActivityCreate(this, savedInstanceState);
		//quito la barra de titulo y la barra de notificacion
		eliminarTitulos();
		setContentView(R.layout.activity_game);
		tomoValoresDePantalla();
		definoimagendefondo();

		crearBotones();
		cargarpublicidad();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onPause() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityPause(this);
		InjectionUtils.END_INJECTION();
		super.onPause();
	}

	private void definoimagendefondo() {
		layout_general=(RelativeLayout)findViewById(R.id.relative_general);
		layout_general.setBackgroundResource(R.drawable.back_main);
	}

	private void tomoValoresDePantalla() {
		WindowManager manejador_ventana=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display pantalla= manejador_ventana.getDefaultDisplay();
		Point maneja_coord= new Point();
		pantalla.getSize(maneja_coord);
		ancho= maneja_coord.x;
		alto= maneja_coord.y;
	}

	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onResume() {
		super.onResume();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityResume(this);
		InjectionUtils.END_INJECTION();
	}

	private void crearBotones() {
		crearbotonlanguage();
		crearbotonplay();
		crearbotontips();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onDestroy() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityDestroy(this);
		InjectionUtils.END_INJECTION();
		super.onDestroy();
	}

	//funcion que crea un boton y su respectivo evento de click
	private void crearbotonlanguage() {
		//definimos un factor de conversion para multiplicar el valor en pixeles del margen(en pantallas de diferentes resoluciones)
		float factorDeEscala = getResources().getDisplayMetrics().density;
		//multiplicamos lo que queremos de margen en dip (10 en este caso) por el factor de conversion, esto para que la aplicacion se vea igual en distintas resoluciones
		int margen= (int)(10*factorDeEscala+0.5f);

		RelativeLayout linear=(RelativeLayout)findViewById(R.id.relative_general);
		RelativeLayout.LayoutParams lineaInfo;
		RelativeLayout contenedorRelativo= new RelativeLayout(this);
		lineaInfo= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lineaInfo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lineaInfo.addRule(RelativeLayout.CENTER_VERTICAL);
		lineaInfo.bottomMargin=margen;
		lineaInfo.rightMargin=margen*2;


		contenedorRelativo.setLayoutParams(lineaInfo);

		//creo el control y los parametros
		Button boton2= new Button(this);
		boton2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				));
		//seteo atributos del boton
		boton2.setText(this.getString(com.dormevex.johngbalite.R.string.Select_your_language));

		boton2.setId(2);
		//asocio un evento a el control
		boton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//abro una nueva activity
				startActivity(
						new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(
										"https://www.emu-portal.example/red/gba/zafiro/principal.php"
										)
								)
						);
			}
		});
		contenedorRelativo.addView(boton2);
		linear.addView(contenedorRelativo);
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onBackPressed() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityBackPressed(this);
		InjectionUtils.END_INJECTION();
		super.onBackPressed();

	}

	@Override
	@Inject(insertion = InsertionLocation.BEFORE_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityResult(this, requestCode, resultCode, data);
		InjectionUtils.END_INJECTION();
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent) {
		InjectionUtils.START_INJECTION();
		if (intent.getAction().equals("com.fgl.INVOKE")) {
			Enhance.emulateBroadcastReceive(this, intent);
		} else {
			InjectionUtils.END_INJECTION();
			super.sendBroadcast(intent);
		}
	}

	//funcion que crea otro boton
	private void crearbotonplay() {

		//definimos un factor de conversion para multiplicar el valor en pixeles del margen(en pantallas de diferentes resoluciones)
		float factorDeEscala = getResources().getDisplayMetrics().density;
		//multiplicamos lo que queremos de margen en dip (10 en este caso) por el factor de conversion, esto para que la aplicacion se vea igual en distintas resoluciones
		int margen= (int)(10*factorDeEscala+0.5f);

		RelativeLayout linear=(RelativeLayout)findViewById(R.id.relative_general);
		RelativeLayout.LayoutParams lineaInfo;
		RelativeLayout contenedorRelativo= new RelativeLayout(this);
		lineaInfo= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lineaInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lineaInfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lineaInfo.bottomMargin=margen;
		lineaInfo.leftMargin=margen*2;


		contenedorRelativo.setLayoutParams(lineaInfo);

		//creo el control y los parametros
		Button boton2= new Button(this);
		boton2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				));
		//seteo atributos del boton
		boton2.setText("Play ");

		boton2.setId(2);
		//asocio un evento a el control
		boton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startWithPermission();
			}
		});
		contenedorRelativo.addView(boton2);
		linear.addView(contenedorRelativo);
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void startActivity(Intent intent) {
		InjectionUtils.START_INJECTION();
		if (!Enhance.interceptIntent(this, intent)) {
			InjectionUtils.END_INJECTION();
			super.startActivity(intent);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void startWithPermission() {

		//chequeo los permisos
		int permissionCheckEscritura = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		//chequeo si NO tiene el permiso necesario concedido permiso de escritura)
		if (permissionCheckEscritura != PackageManager.PERMISSION_GRANTED) {

			//pido el permiso que necesito.
			//Ademas guarda en este vector las peticiones del permiso con un codigo. Esto para que se lo pueda tener en cuenta en el futuro con el metodo(onRequestPermissionsResult)
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					2);
		} else {

			// tengo concedido los permisos

			Toast.makeText(this,"permiso de ESCRITURA concedido previamente", Toast.LENGTH_SHORT).show();
			iniciaEmulador();

		}
	}

	private void iniciaEmulador(){
		Intent intent= new Intent(getApplicationContext(), RomListActivity.class);
		startActivity(intent);
		//si muestro la notifiacion
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} 


	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//metodo que se llama (al darle click a alguna opcion del dialog anterior) Lo siguiente que debo de hacer es chequear que permiso fue otorgado por el usuario
		//if el permiso es concedido, la matriz grantResults(segundo param) tendra longitud mayor a cero
		switch (requestCode) {
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				iniciaEmulador();

			}
			break;
		default:
			break;
		}
	}

	//funcion para cargar publicidad
	private void cargarpublicidad(){
		layout_ads=(LinearLayout)findViewById(R.id.layout_ads);
		AdView adView= new AdView(this);
		adView.setAdSize(AdSize.BANNER);

		adView.setAdUnitId(ads_banner);

		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);

		layout_ads.addView(adView);

		mInterstitialAd= new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(ads_interticial);
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
	}

	private void eliminarTitulos(){
		//elimino el titulo de la pantalla
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//elimino la barra de arriba de notificaciones
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	//funcion que crea otro boton
	private void crearbotontips() {

		//definimos un factor de conversion para multiplicar el valor en pixeles del margen(en pantallas de diferentes resoluciones)
		float factorDeEscala = getResources().getDisplayMetrics().density;
		//multiplicamos lo que queremos de margen en dip (10 en este caso) por el factor de conversion, esto para que la aplicacion se vea igual en distintas resoluciones
		int margen= (int)(10*factorDeEscala+0.5f);

		RelativeLayout linear=(RelativeLayout)findViewById(R.id.relative_general);
		RelativeLayout.LayoutParams lineaInfo;
		RelativeLayout contenedorRelativo= new RelativeLayout(this);
		lineaInfo= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lineaInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lineaInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lineaInfo.bottomMargin=margen;
		lineaInfo.leftMargin=margen*2;


		contenedorRelativo.setLayoutParams(lineaInfo);

		//creo el control y los parametros
		Button boton2= new Button(this);
		boton2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				));
		//seteo atributos del boton
		boton2.setText("Tips ");

		boton2.setId(2);
		//asocio un evento a el control
		boton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//abro una nueva activity
				Intent intent= new Intent(getApplicationContext(), tipsactivity.class);
				startActivity(intent);

				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				} 

			}
		});
		contenedorRelativo.addView(boton2);
		linear.addView(contenedorRelativo);
	}

	//fin de clase
}

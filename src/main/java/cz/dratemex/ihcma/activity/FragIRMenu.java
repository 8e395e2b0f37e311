/*
 * Shows the frag_ir_menu layout with no logic of its own: the factory sets no arguments, and
 * onServiceConnected ignores the connection service it is handed.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.network.ConnectionService;

public class FragIRMenu extends FragRoot
{

	public static FragIRMenu newFragIRMenu()
	{
		return new FragIRMenu();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{

		return (ViewGroup) inflater.inflate(R.layout.frag_ir_menu, container, false);
	}

	@Override
	void onServiceConnected(ConnectionService connectionManager)
	{
		//Do nothing


	}

}

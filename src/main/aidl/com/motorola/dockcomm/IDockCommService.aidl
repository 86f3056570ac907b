package com.motorola.dockcomm;

interface IDockCommService {
	int getCapability();
	boolean isBatteryCapable(int capability);
	boolean isTrackpadCapable(int capability);
	boolean isTrackpointerCapable(int capability);
	int getDockCommState();
	String getDockVersion();
	int getBatteryLevel();
	int getPowerType();
	int getBrightnessLevel();
	int setBrightnessLevel(int level);
	int setTrackPad(boolean enable);
	int setTrackpadClickTap(boolean enable);
	int setTrackPointer(boolean enable);
	void setBatterySaver(int option);
	boolean isMouseConnected();
}

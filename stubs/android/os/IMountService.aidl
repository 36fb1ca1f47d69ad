// Stand-in: the phone's mount service interface, which android-all no longer holds.
// Only the two calls that FormatMemoryCard and Wipe make.
package android.os;

interface IMountService {
	void unmountMedia(String mountPoint);
	void formatMedia(String mountPoint);
}

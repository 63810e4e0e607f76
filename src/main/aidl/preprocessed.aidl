parcelable android.os.Bundle;
interface com.Evtatro.tvservice.ItvserviceCallback;

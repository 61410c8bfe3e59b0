/*
 * Runs the offline map settings screen: it lists the map files already on the device, fetches the
 * maps that can be downloaded, and lets the user download, delete or move maps and pick where new
 * maps are stored. onCreate shows the downloaded maps first, then requestRemoteMapResources
 * rebuilds the whole list once the remote catalogue arrives. Checked rows in the available list
 * collect in selectedPackages, which sets the download button's state and drives the confirm,
 * space check and service hand-off chain. Download progress comes back through a broadcast
 * receiver that drives a progress dialog and reloads the lists when a download completes. Deletes
 * and moves run as file tasks whose callbacks refresh the list.
 */
package nz.co.zenteto.map.offline;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.zenteto.BaseActivity;
import nz.co.zenteto.R;
import nz.co.zenteto.map.offline.tilemaps.OfflineMapDAO;
import nz.co.zenteto.map.offline.tilemaps.OfflineTileProvider;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.ConnectivityUtil;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.FileUtil;
import nz.co.zenteto.util.filedownloader.DownloadDetails;
import nz.co.zenteto.util.filedownloader.FileDownloadNotificationReceiver;
import nz.co.zenteto.util.filedownloader.FileDownloaderService;
import nz.co.zenteto.util.storage.StorageInfo;
import nz.co.zenteto.util.storage.StorageUtil;
import nz.co.telvelix.arrayadapter.Group;
import nz.co.telvelix.arrayadapter.GroupChildBuilder;
import nz.co.telvelix.arrayadapter.GroupHeadingBuilder;
import nz.co.telvelix.arrayadapter.GroupedArrayAdapter;

/**
 * Used to manage Offline Maps settings:
 * <ul>
 * <li>Download new maps from a server</li>
 * <li>Delete maps that the user has selected</li>
 * <li>Move maps and choose the storage location for maps</li>
 * </ul>
 *
 */
public class OfflineMapSettingsActivity extends BaseActivity {

    /**
     * Maps the user has ticked in the available-for-download list; the download button text, the
     * size totals and doDownload all read from this list, and a completed download clears it.
     */
    private List<MapsforgeMapSource> selectedPackages;
    /**
     * Storage chosen in the storage-location dialog; as a field it keeps its value between
     * openings of that dialog, so the OK button can save a choice made on an earlier opening.
     */
    private StorageInfo selectedStorageLocation;
    private GroupedArrayAdapter adapter;
    private MapFilesProvider mapFilesProvider;

    /**
     * Spinner dialog used only for map moves, created once by setupProgressDialog and dismissed
     * from the move callback; download progress uses mProgressDialog instead.
     */
    private ProgressDialog progressDialog;

    /**
     * Backing list for the downloaded-maps rows; the child builder reads rows from it by position,
     * and it is reassigned after a move and when the groups are rebuilt.
     */
    private List<MapFilesProvider.MapFile> mapsDownloaded;
    private final List<MapsforgeMapSource> selectedMapsForDelete = new ArrayList<>();
    private List<MapsforgeMapSource> availableMaps;
    private Button downloadBt;
    private Button deleteMapsBt;
    /**
     * Horizontal progress dialog for downloads, created lazily by whichever download callback
     * fires first.
     */
    private ProgressDialog mProgressDialog;
    private FileDownloadNotificationReceiver receiver;
    /**
     * Groups shown by the list adapter, in display order: downloaded maps first, then, once
     * loaded, the maps available for download.
     */
    private List<Group<?>> mapsGroup = new ArrayList<>();
    private MapsforgeOfflineMapDAO offlineMapDAO;

    public OfflineMapSettingsActivity() {
        selectedPackages = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.tbToolbar));
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // The update note and the delete-all button are shown only when tile-based offline maps
        // exist on the device.
        if(OfflineMapManager.hasDownloadedTileMaps(this)){
            findViewById(R.id.mapsUpdateInfoTv).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mapsUpdateInfoTv).setVisibility(View.GONE);
        }

        offlineMapDAO = new MapsforgeOfflineMapDAO(this);
        mapFilesProvider = new MapFilesProvider();

        // The receiver is registered here and unregistered in onDestroy, so download progress is
        // reported only while this screen exists.
        initBroadcastReceiver();

        // Falls back to the primary storage path when no maps location has been saved, so the
        // storage dialog and the download path always have a location to compare against.
        if((AppSettings.getCurrentMapsStorageLocation(this) == null) ||
            AppSettings.getCurrentMapsStorageLocation(this).isEmpty()){
            AppSettings.setCurrentMapsStorageLocation(this,
                    StorageUtil.getPrimaryStorage().getPath());
        }

        // At first only the downloaded group is shown; requestRemoteMapResources later clears
        // mapsGroup and sets a new adapter that also holds the available maps.
        mapsGroup.add(getDownloadedMapsGroup());

        ListView lv = findViewById(R.id.lvTileSources);
        adapter = new GroupedArrayAdapter(this, mapsGroup);
        lv.setAdapter(adapter);

        requestRemoteMapResources();

        setupDownloadButton();
        setupDeleteButton();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Matches the register call made in initBroadcastReceiver during onCreate.
        receiver.unregister();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The settings menu, and with it the storage-location dialog, is only inflated on KitKat
        // and newer; older devices never see the menu item.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getMenuInflater().inflate(R.menu.offline_maps, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if(item.getItemId() == R.id.menu_settings){
            MaterialAlertDialogBuilder mb = new MaterialAlertDialogBuilder(this);
            mb.setTitle(getResources().getString(R.string.storage_choose_location));

            final List<StorageInfo> storageInfos = StorageUtil.getStorageList();
            String[] options = new String[storageInfos.size()];
            // A value of -1 opens the single-choice list with no item preselected, which happens
            // when no listed storage path matches the saved one.
            int selected = -1;
            // Path comparison ignores case; if several storages match, the last match in the list
            // wins both the preselection and selectedStorageLocation.
            for(int i=0; i < storageInfos.size(); i++){
                options[i] = storageInfos.get(i).getDisplayName();

                /* Check if path is equal to currently selected download location */
                if(storageInfos.get(i).getPath().equalsIgnoreCase(
                        AppSettings.getCurrentMapsStorageLocation(this))){
                    selectedStorageLocation = storageInfos.get(i);
                    selected = i;
                }
            }

            // Tapping an option only records it; nothing is saved until OK is pressed.
            mb.setSingleChoiceItems(options,
                    selected,
                    (dialogInterface, i) -> selectedStorageLocation = storageInfos.get(i));

            mb.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                // With no listed storage matching the stored path and no option tapped, there is
                // no choice to keep.
                if(selectedStorageLocation == null){
                    return;
                }
                // Keep track of location
                AppSettings.setCurrentMapsStorageLocation(OfflineMapSettingsActivity.this,
                        selectedStorageLocation.getPath());
            });
            mb.create().show();
        }
        return true;
    }

    /**
     * Setup the download button
     */
    private void setupDownloadButton() {
        downloadBt = findViewById(R.id.btDownload);
        downloadBt.setOnClickListener(view -> {
            // On a cellular connection a data-usage note is placed at the start of the message; on
            // any other connection type the prefix is empty.
            String connInfo =
                    ConnectivityUtil.getConnectionType(OfflineMapSettingsActivity.this, false)
                            .equals(ConnectivityUtil.NETWORK_CELLULAR) ?
                            getResources().getString(R.string.download_connection_info) : "";

            String downloadalert = String.format(
                    getResources().getString(R.string.download_confirmation),
                    downloadSizeFormatted());

            String diskSize = String.format(
                    getResources().getString(R.string.download_storage_size),
                    storageSizeFormatted());

            // The message reads: optional cellular note, download size, disk size in brackets, a
            // confirmation question, and when tile maps exist a line saying they will be deleted.
            StringBuilder alertMessage = new StringBuilder(connInfo);
            alertMessage.append(downloadalert);
            alertMessage.append(" (").append(diskSize).append(")\n");
            alertMessage.append(getResources().getString(R.string.are_you_sure));

            if(OfflineMapManager.hasDownloadedTileMaps(OfflineMapSettingsActivity.this)){
                alertMessage.append("\n").append(getResources()
                        .getString(R.string.offline_map_delete_tile_map));
            }
            AlertDialog alert = infoAlert(null,
                    alertMessage.toString(),
                    R.drawable.menu_icon_20005).create();

            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.ok),
                    (dialog, which) -> {
                        // Tile map data is removed before the new download starts; deleteTileMaps
                        // returns at once when no tile maps exist, so the order matters only when
                        // they do.
                        deleteTileMaps();
                        startDownload();
                    });
            alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.cancel),
                    (dialog, which) -> dialog.dismiss());
            alert.show();
        });
    }

    /**
     * Setup the delete map button
     */
    private void setupDeleteButton() {
        deleteMapsBt = findViewById(R.id.btDeleteMaps);
        // The button and its listener are set up only once, in onCreate, so the button's
        // visibility reflects the tile maps present when the screen opened.
        if(OfflineMapManager.hasDownloadedTileMaps(this)){
            deleteMapsBt.setVisibility(View.VISIBLE);
            deleteMapsBt.setOnClickListener(view -> {
                String alertTitle = getString(R.string.delete) + " "
                        + getString(R.string.map);
                AlertDialog alert = infoAlert(
                        alertTitle,
                        getString(R.string.offline_maps_delete_confirmation),
                        R.drawable.menu_icon_20005).create();

                alert.setButton(DialogInterface.BUTTON_POSITIVE,
                        getResources().getString(R.string.yes),
                        (dialog, which) -> {
                            dialog.dismiss();
                            // Removes all tile map data and records, not the single map files
                            // listed in the downloaded group; those are deleted through each row's
                            // check icon.
                            deleteTileMaps();
                        });
                alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getResources().getString(R.string.no),
                        (dialog, which) -> dialog.dismiss());
                alert.show();

            });
        } else {
            deleteMapsBt.setVisibility(View.GONE);
        }
    }

    /**
     * Populate downloaded maps list
     * @return group holding the downloaded maps
     */
    private Group<MapFilesProvider.MapFile> getDownloadedMapsGroup(){
        // The map files are read from storage again on each call, so rebuilding the group picks up
        // files added, moved or deleted since the last read.
        mapsDownloaded = new ArrayList<>(Arrays.asList(mapFilesProvider.getMapFiles(true)));

        // The group and the child builder both hold the list assigned to mapsDownloaded here; a
        // later reassignment affects the builder's lookups by position.
        return new Group<>(getResources().getString(R.string.maps_downloaded),
                headingBuilder, mapsDownloaded, mapsDownloadedGroupChildBuilder);
    }

    /**
     * Callback that builds the Downloaded Maps list
     */
    private GroupChildBuilder<MapFilesProvider.MapFile> mapsDownloadedGroupChildBuilder = new GroupChildBuilder<MapFilesProvider.MapFile>() {
        public View buildChild(Group<MapFilesProvider.MapFile> group, int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused, so the
            // listeners set below always belong to this row's map.
            convertView = getLayoutInflater().inflate(R.layout.row_offline_map_resource, parent, false);

            // Get the map for this row
            MapFilesProvider.MapFile map;
            // If the adapter asks for a position past the end of mapsDownloaded, the freshly
            // inflated row is returned without data or listeners.
            try{
                map = mapsDownloaded.get(position);
            } catch (IndexOutOfBoundsException e){
                return convertView;
            }

            // Set map name
            ((TextView) convertView.findViewById(R.id.tvName)).setText(map.getMapName());

            // Hide checkbox to avoid any downloads. Not needed on downloaded map list
            convertView.findViewById(R.id.cbDownload).setVisibility(View.GONE);

            // Display the storage the map is stored on
            TextView tvSize = convertView.findViewById(R.id.tvDownloadStatus);
            tvSize.setVisibility(View.VISIBLE);
            // Shows the storage name, not the file size, even though the view is named for size.
            tvSize.setText(map.getStorageInfo().getDisplayName());

            // The move icon, like the storage menu, is only enabled on KitKat and newer; on older
            // versions the row offers delete only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ImageView mvImg = convertView.findViewById(R.id.ivMove);
                // The icon tint is applied to the drawable itself, so every view sharing that
                // drawable may show the same tint.
                mvImg.getDrawable().setColorFilter(ContextCompat.getColor(OfflineMapSettingsActivity.this,
                        R.color.icon_dark), PorterDuff.Mode.MULTIPLY);
                mvImg.setVisibility(View.VISIBLE);
                mvImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MaterialAlertDialogBuilder mb = new MaterialAlertDialogBuilder(OfflineMapSettingsActivity.this);
                        mb.setTitle(String.format(getString(R.string.map_move),
                                map.getMapName()));

                        final List<StorageInfo> storageInfos = StorageUtil.getStorageList();
                        String[] options = new String[storageInfos.size()];
                        int selected = -1;
                        // Preselects the storage whose path starts the map's storage path; for
                        // example a map on /storage/emulated/0/maps preselects a storage at
                        // /storage/emulated/0. With several prefixes matching, the last one wins.
                        for(int i = 0; i < storageInfos.size(); i++){
                            options[i] = storageInfos.get(i).getDisplayName();

                            /* Check if the map is stored on this location */
                            if(map.getStorageInfo().getPath().startsWith(
                                    storageInfos.get(i).getPath())){
                                selected = i;
                            }
                        }
                        // A one-element array gives the lambdas below a holder they can change,
                        // since a captured local variable must be effectively final.
                        final StorageInfo[] movToStorage = {null};
                        mb.setSingleChoiceItems(options,
                                selected,
                                (dialogInterface, i) -> {
                                    movToStorage[0] = storageInfos.get(i);
                                });

                        mb.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                            // Does nothing when no option was tapped, or when the chosen storage
                            // is the one the map already sits on, using the same prefix test as
                            // the preselection.
                            if((movToStorage[0] == null) ||
                                    map.getStorageInfo().getPath().startsWith(
                                            movToStorage[0].getPath())){
                                return;
                            }

                            // Move file

                            FileUtil.FileActionAsyncTask t = new FileUtil.FileActionAsyncTask(
                                    new TaskCallback() {
                                        @Override
                                        public <E> void taskComplete(TaskResult<E> result) {
                                            if(result.isSuccess()) {
                                                Toast.makeText(OfflineMapSettingsActivity.this,
                                                        getString(R.string.map_move_success),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            } else {
                                                Toast.makeText(OfflineMapSettingsActivity.this,
                                                        getString(R.string.map_move_fail),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }

                                            // Whether the move worked or not, the list is read
                                            // from storage again, so the row shows where the file
                                            // really ended up.
                                            mapsDownloaded = new ArrayList<>(Arrays.asList(mapFilesProvider.getMapFiles(true)));

                                            adapter.notifyDataSetChanged();

                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    });

                            try {
                                // The move target is set before execute; a missing map file throws
                                // FileNotFoundException here, and only a short toast is shown.
                                t.actionMove(map.getFile(), movToStorage[0].getPath());
                                t.execute();
                                // The spinner is shown after the task starts; the task callback
                                // dismisses it only if it is showing at that point.
                                setupProgressDialog(getString(R.string.map_move_progress)).show();
                            } catch (FileNotFoundException e) {
                                Toast.makeText(OfflineMapSettingsActivity.this,
                                        "Can't find map file",
                                        Toast.LENGTH_SHORT)
                                    .show();
                            }
                        });
                        mb.setNegativeButton(R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                        });
                        mb.create().show();
                    }
                });
            }

            ImageView check = convertView.findViewById(R.id.ivCheck);
            check.getDrawable().setColorFilter(ContextCompat.getColor(OfflineMapSettingsActivity.this,
                    R.color.icon_dark), PorterDuff.Mode.MULTIPLY);
            check.setVisibility(View.VISIBLE);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MaterialAlertDialogBuilder mb = new MaterialAlertDialogBuilder(OfflineMapSettingsActivity.this);
                    mb.setTitle(getString(R.string.delete) + " "
                            + getString(R.string.map));
                    // The confirmation text is a format string that takes the map name.
                    mb.setMessage(String.format(getResources().getString(R.string.offline_map_delete_confirmation),
                            map.getMapName()));
                    mb.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Deletes only this row's map file and its record, unlike the
                            // delete-all button, which removes tile map data.
                            deleteMap(map);
                        }
                    });
                    mb.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    mb.create().show();
                }
            });

            return convertView;
        }

        @Override
        public View buildNoItemsRow(Group<MapFilesProvider.MapFile> group, View convertView, ViewGroup parent) {
            convertView = getLayoutInflater().inflate(R.layout.row_simple_text, parent, false);
            TextView tv = convertView.findViewById(R.id.tvText);
            convertView.findViewById(R.id.icInfoIcon).setVisibility(View.GONE);
            tv.setText(R.string.no_maps_downloaded);

            return convertView;
        }
    };

    /**
     * Callback that starts to build the Available Maps for download list
     */
    private GroupChildBuilder<MapsforgeMapSource> mapsForDownloadGroupChildBuilder = new GroupChildBuilder<MapsforgeMapSource>() {
        public View buildChild(Group<MapsforgeMapSource> group, int position, View convertView, ViewGroup parent) {
            convertView = getLayoutInflater().inflate(R.layout.row_offline_map_resource, parent, false);

            // Set map name
            final MapsforgeMapSource map = group.getChildren().get(position);
            ((TextView) convertView.findViewById(R.id.tvName)).setText(map.getMapName());

            // Display the size of the file by formatted String
            TextView tvSize = convertView.findViewById(R.id.tvDownloadStatus);
            tvSize.setVisibility(View.VISIBLE);
            // Download size and unpacked file size are both shown because the unpacked file can
            // differ in size from the archive that is downloaded.
            tvSize.setText("Download Size: " + StorageUtil.getBytesFormated(map.getDownloadSize()) +
                    " | File Size: " + StorageUtil.getBytesFormated(map.getFileSize()));

            // Check selection status
            final CheckBox checkBox = convertView.findViewById(R.id.cbDownload);
            // The checked state is set before the listener is attached, so restoring it when the
            // row is rebuilt does not add or remove anything from selectedPackages.
            checkBox.setChecked(selectedPackages.contains(map));

            // Set a listener to monitor if item is selected or deselected
            checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    // Membership checks and removal use the source type's equals, so ticking the
                    // same map twice adds it twice only if the checkbox event fires twice.
                    selectedPackages.add(map); // map was checked, add it to list
                } else {
                    selectedPackages.remove(map); // map unchecked, remove it from list
                }
                // Refreshes the count and total size on the button after every change to the
                // selection.
                updateDownloadButtonText();
            });

            convertView.setOnClickListener(v -> {
                // Clicking anywhere on the row flips the checkbox, which in turn runs the
                // checked-change listener above.
                checkBox.setChecked(!checkBox.isChecked());
            });

            return convertView;
        }

        @Override
        public View buildNoItemsRow(Group<MapsforgeMapSource> group, View convertView, ViewGroup parent) {
            convertView = getLayoutInflater().inflate(R.layout.row_simple_text, parent, false);
            TextView tv = convertView.findViewById(R.id.tvText);
            // Shown when the remote list returned no maps; the request callback also shows the
            // separate error text in that case.
            tv.setText(R.string.offline_map_empty);
            return convertView;
        }
    };

    /**
     * Start download maps task
     */
    private void startDownload() {
        String destinationPath = MapFilesProvider.getStoragePathToMapsFolder(this);
        // Three outcomes: storage not writable shows an error only; too little free space warns
        // but lets OK go ahead anyway; enough space downloads straight away.
        if(!StorageUtil.isExternalStorageWritable(destinationPath)){
            infoAlert(getResources().getString(R.string.info),
                    getResources().getString(R.string.download_inaccessible_storage),
                    R.drawable.ic_error).create().show();
        } else if(StorageUtil.getAvailableMemorySize(destinationPath) < downloadSize()){
            AlertDialog alert = infoAlert(getResources().getString(R.string.info),
                    getResources().getString(R.string.download_storage) ,
                    R.drawable.menu_icon_20005).create();
            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.ok),
                    (dialog, which) -> doDownload());
            alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.cancel),
                    (dialog, which) -> dialog.dismiss());

            alert.show();
        } else {
            doDownload();
        }
    }

    /**
     * Hand the selected maps to the download service
     */
    private void doDownload() {
        try {
            List<DownloadDetails> downloads = new ArrayList<>();
            String destinationPath = MapFilesProvider.getStoragePathToMapsFolder(this);

            // One DownloadDetails per selected map, all sharing the same download and unpack
            // folder; an empty selection produces an empty list.
            for(MapsforgeMapSource mapsource : selectedPackages) {
                DownloadDetails downloadDetails =
                        new DownloadDetails<>(
                                mapsource,
                                mapsource.getMapName(),
                                mapsource.getUrl());

                downloadDetails.setUnarchiveDestination(destinationPath);
                downloadDetails.setDownloadDestination(destinationPath);

                // Each download gets its own result receiver; the Handler with no arguments is
                // tied to the looper of the thread that builds it, here the UI thread.
                downloadDetails.setResultReceiver(
                        new MapDownloadResultReceiver(new Handler()));

                downloads.add(downloadDetails);
            }
            // The service is started only when a connection is present; otherwise the built list
            // is dropped and no message is shown.
            if(ConnectivityUtil.hasConnectivity(this)){
                // Start the download
                Intent intent = new Intent(OfflineMapSettingsActivity.this, FileDownloaderService.class);
                // The list is cast to ArrayList so it matches the Serializable overload of
                // putExtra; the service reads it back under this key.
                intent.putExtra("download_details",
                        (ArrayList) downloads);
                startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete all offline map and tile provider data
     */
    private void deleteTileMaps() {
        // Does nothing unless tile maps exist, so it is safe to call ahead of every download.
        if(OfflineMapManager.hasDownloadedTileMaps(this)){
            try {
                // The whole tile provider data folder is deleted as one file action.
                File offlineMapsData = new File(OfflineTileProvider.getDataDir(OfflineMapSettingsActivity.this));

                FileUtil.FileActionAsyncTask t = new FileUtil.FileActionAsyncTask(
                        new TaskCallback() {
                            @Override
                            public <E> void taskComplete(TaskResult<E> result) {
                                String message = getString(R.string.maps_deleted_fail);
                                if(result.isSuccess()) {
                                    OfflineMapDAO mapDAO = new OfflineMapDAO(OfflineMapSettingsActivity.this);
                                    // Database records are cleared only after the files were
                                    // deleted, so a failed delete leaves records and files in
                                    // place.
                                    mapDAO.deleteAll();
                                    message = getString(R.string.maps_deleted);
                                    // Reloads both lists so that the downloaded group and the
                                    // available list reflect the deletion.
                                    requestRemoteMapResources();
                                }

                                Toast.makeText(OfflineMapSettingsActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        });

                // The target is set before execute; an exception thrown anywhere in setup is shown
                // as a failed-deletion toast.
                t.actionDelete(offlineMapsData);
                t.execute();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.maps_deleted_fail), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Delete a single downloaded map file and its database entry
     */
    private void deleteMap(final MapFilesProvider.MapFile map) {
        try {
            File offlineMapsDataFile = map.getFile();

            FileUtil.FileActionAsyncTask t = new FileUtil.FileActionAsyncTask(
                    new TaskCallback() {
                        @Override
                        public <E> void taskComplete(TaskResult<E> result) {
                            String message = getString(R.string.maps_deleted_fail);
                            if(result.isSuccess()) {
                                // The record is looked up by file name, so it is removed only
                                // after the file itself is gone.
                                offlineMapDAO.deleteByFileName(map.getFileName());
                                message = getString(R.string.maps_deleted);
                                requestRemoteMapResources();
                                EventTracker.trackMapDownloadEvent(OfflineMapSettingsActivity.this,
                                        "offline_map_deleted", map.getMapName());
                            }

                            // The toast names the map in both outcomes, adding the map name after
                            // the success or failure text.
                            Toast.makeText(OfflineMapSettingsActivity.this,
                                    message + " " + map.getMapName(),
                                    Toast.LENGTH_LONG).show();
                            selectedMapsForDelete.clear();
                        }
                    });
            t.actionDelete(offlineMapsDataFile);
            t.execute();
        } catch (FileNotFoundException e) {
            // When the file is already missing, only its database record is dropped, with no list
            // refresh and no message.
            offlineMapDAO.deleteByFileName(map.getFileName());
        }
    }

    /**
     * Load the maps available for download and rebuild the list
     */
    private void requestRemoteMapResources() {
        new OfflineMapRequestTask(
                OfflineMapSettingsActivity.this,
                new OfflineMapRequestTask.OfflineMapRequestTaskCallback() {
                    @Override
                    public void taskComplete(TaskResult<List<MapsforgeMapSource>> result) {
                        // The loading indicator is hidden on success and on failure alike.
                        findViewById(R.id.pbLoading).setVisibility(View.GONE);
                        if(result.isSuccess()){
                            // Both groups are rebuilt from scratch, so the downloaded group is
                            // read from storage again along with the new available list.
                            mapsGroup.clear();
                            mapsGroup.add(getDownloadedMapsGroup());
                            availableMaps = result.getResult();

                            Group<MapsforgeMapSource> availableMapsGroup =
                                    new Group<>(getString(R.string.maps_download_available),
                                    headingBuilder, availableMaps,
                                    mapsForDownloadGroupChildBuilder);
                            mapsGroup.add(availableMapsGroup);

                            // An empty available list still builds its group, whose no-items row
                            // shows the same empty text as the error view.
                            if(availableMaps.size() == 0){
                                findViewById(R.id.tverror).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.tverror)).setText(R.string.offline_map_empty);
                            }

                            ListView lv = findViewById(R.id.lvTileSources);
                            // A new adapter replaces the old one rather than notifying it, because
                            // mapsGroup was cleared and refilled with new Group objects.
                            adapter = new GroupedArrayAdapter(OfflineMapSettingsActivity.this,
                                    mapsGroup);
                            lv.setAdapter(adapter);
                        } else {
                            // On failure the groups and adapter are left as they were, and the
                            // error view shows its layout text.
                            findViewById(R.id.tverror).setVisibility(View.VISIBLE);
                        }
                    }
                }
        ).execute();
    }


    /**
     * Simply updates the state of the download button to signify either that none are chosen,
     * or to indicate the current count
     */
    private void updateDownloadButtonText() {
        // The button is enabled only when at least one map is ticked.
        downloadBt.setEnabled(selectedPackages.size() > 0);
        if (selectedPackages.size() == 0) {
            downloadBt.setText(String.format(getResources().
                    getString(R.string.download_button), ""));
        } else {
            // The format string takes one argument: empty with no selection, otherwise a count and
            // total size, e.g. " 2 - 45 MB" for two maps totalling 45 MB.
            downloadBt.setText(String.format(getResources().
                            getString(R.string.download_button),
                    " " + selectedPackages.size() + " - " +
                            downloadSizeFormatted()));
        }
    }

    private void initProgressBar() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling the download dialog unregisters the receiver, so later progress events no
        // longer reach this screen.
        mProgressDialog.setOnCancelListener(
                dialogInterface -> {
                    if(receiver != null){
                        receiver.unregister();
                    }
                });
    }

    private void initBroadcastReceiver() {
        receiver = new FileDownloadNotificationReceiver(
                this,
                new FileDownloadNotificationReceiver.FileDownloadStatusListener() {
                    @Override
                    public void onDownloadStarted(DownloadDetails downloadDetail) {
                        // The dialog is created lazily because the first event seen may be start,
                        // progress or unpack, depending on when the screen registered.
                        if (mProgressDialog == null) {
                            initProgressBar();
                        }
                        mProgressDialog.setMessage(String.format(getResources().getString(
                                R.string.map_download_message), downloadDetail.getDownloadName() +
                            " " + downloadDetail.getDownloadsOfTotal()));
                        mProgressDialog.show();
                    }

                    @Override
                    public void onDownloadCompleted(DownloadDetails downloadDetail) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        // Reloads the lists so that the new map moves into the downloaded group
                        // and the available list is fresh.
                        requestRemoteMapResources();

                        // Clearing the selection before updating the button disables it and resets
                        // its text to the empty form.
                        selectedPackages.clear();
                        updateDownloadButtonText();
                    }

                    @Override
                    public void onDownloadFailed(DownloadDetails downloadDetail) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        Toast.makeText(getApplicationContext(),
                                R.string.dowload_failed,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    @Override
                    public void onDownloadProgress(DownloadDetails downloadDetail) {
                        if (mProgressDialog == null) {
                            initProgressBar();
                            // The message is only set when the dialog is first created here; later
                            // progress events change just the bar value.
                            mProgressDialog.setMessage(String.format(getResources().getString(
                                    R.string.map_download_message),
                                    downloadDetail.getDownloadName() + " " +
                                            downloadDetail.getDownloadsOfTotal()));
                        }
                        mProgressDialog.show();
                        mProgressDialog.setProgress(downloadDetail.getDownloadProgress());
                    }

                    @Override
                    public void onDownloadUnpack(DownloadDetails downloadDetail) {
                        if (mProgressDialog == null) {
                            initProgressBar();
                        }
                        // Unpacking replaces the message with an unzip label and the same name and
                        // batch position.
                        mProgressDialog.setMessage(getString(R.string.unzip) + ": " +
                                downloadDetail.getDownloadName() +
                                " " + downloadDetail.getDownloadsOfTotal() );
                        mProgressDialog.show();
                        mProgressDialog.setProgress(downloadDetail.getDownloadProgress());
                    }
                });
        receiver.register();
    }

    private ProgressDialog setupProgressDialog(String message){
        // One spinner dialog is created and reused across moves; it cannot be cancelled by the
        // user, so only the move callback dismisses it.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
        }

        progressDialog.setMessage(message);

        return progressDialog;
    }

    private String downloadSizeFormatted(){
        // Formats the summed download size for display, e.g. 3,500,000 bytes as about 3.5 MB,
        // using the device locale.
        return Formatter.formatFileSize(this, downloadSize());
    }

    private long downloadSize() {
        long size = 0;
        for (MapsforgeMapSource source : selectedPackages) {
            // Each size is added as a double and the running total truncated back to long; for two
            // maps of 1,500,000 and 2,000,000 bytes the result is 3,500,000.
            size = (long) ((double) size + source.getDownloadSize());
        }

        return size;
    }

    private String storageSizeFormatted(){
        // Same as the download size but using the unpacked file sizes, which the download
        // confirmation shows as the disk space needed.
        return Formatter.formatFileSize(this, realFileSize());
    }

    private long realFileSize() {
        long size = 0;
        for(MapsforgeMapSource source : selectedPackages){
            // Summed the same way as downloadSize, so an empty selection gives 0.
            size = (long) ((double) size + source.getFileSize());
        }

        return size;
    }

    private GroupHeadingBuilder headingBuilder = new GroupHeadingBuilder(){
        @Override
        public View buildGroupHeading(Group group, View convertView, ViewGroup parent) {

            // A new heading view is inflated for every call; convertView is not reused.
            convertView = getLayoutInflater().inflate(R.layout
                    .category_list_group_heading, parent, false);

            TextView tv = convertView.findViewById(R.id
                    .tvCategoryListGroupHeading);
            tv.setText(group.getHeading());
            return convertView;
        }
    };

    private MaterialAlertDialogBuilder infoAlert(String title, String message, int iconId){
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(title);
        // A null message is simply not set, and the title may be null as the download confirmation
        // passes it; the icon is always set.
        if(message != null){
            builder.setMessage(message);
        }
        builder.setIcon(iconId);
        return builder;
    }
}

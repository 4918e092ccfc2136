package com.elsavo.mdm

import android.content.RestrictionsManager

// Read-only properties that report the managed app restrictions for the first and second service targets.
public class MDMManager {

    companion object {

        /**
         * This is shared by every MDMManager instance because it lives in the companion object.
         * While it is null, every property below skips the lookup and returns its fallback
         * default.
         */
        private var restrictionsManager:RestrictionsManager? = null

    }
	
	val service1AllowOverwrite:Boolean
		get() {
			// The return inside let leaves the getter itself, since let is inline, so the
			// fall-through return runs only when the manager or the nested bundle is missing. The
			// inner it is the nested bundle and shadows the outer it, which is the manager.
			restrictionsManager?.let {	
				// Each access queries the restrictions again and nothing is cached, so two reads
				// of the same property can differ if the restrictions change in between.
				val myRestrictionsBundle = it.applicationRestrictions
				val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
				targetBundle?.let {
					// The default passed here must equal the fallback below. Otherwise this
					// setting would read differently depending on whether the "service_1_target"
					// bundle exists. A missing key, or one holding a non-boolean value, also
					// yields this default.
					return it.getBoolean("service_1_allow_overwrite", true)
				}
			}
			return true
		}
		
	val service1PreserveFileDates:Boolean
		get() {
			restrictionsManager?.let {	
				val myRestrictionsBundle = it.applicationRestrictions
				val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
				targetBundle?.let {
					return it.getBoolean("service_1_preserve_file_dates", false)
				}
			}
			return false
		}
		
    val service1WriteToTempFile:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    // The key is "service_1_temp_file", which does not follow the property name.
                    // Renaming the property does not change the restriction it reads.
                    return it.getBoolean("service_1_temp_file", true)
                }
            }
            return true
        }
		
	val service1TempFilePrefix:String
		get() {
			restrictionsManager?.let {	
				val myRestrictionsBundle = it.applicationRestrictions
				val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
				targetBundle?.let {
					return it.getString("service_1_temp_file_prefix", ".")
				}
			}
			return "."
		}
		
	val service1QuicktransferAppShortcut:Boolean
		get() {
			restrictionsManager?.let {	
				val myRestrictionsBundle = it.applicationRestrictions
				val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
				targetBundle?.let {
					return it.getBoolean("service_1_quicktransfer_app_shortcut", false)
				}
			}
			return false
		}
		
    val service1ReceiveFromAppShortcut:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_receive_from_app_shortcut", false)
                }
            }
            return false
        }

    val service1WifiTransferPhotos:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    // The key repeats "transfer" and must stay exactly as written to keep reading
                    // the same restriction. The cellular counterpart follows the same pattern.
                    return it.getBoolean("service_1_wifi_transfer_transfer_photos", true)
                }
            }
            return true
        }

    val service1WifiPhotoTransferQuality: String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    // Whatever string the restriction holds is returned as is, with no check
                    // against the expected values here. Callers receive unknown values unchanged
                    // and must handle them.
                    return it.getString("service_1_wifi_transfer_photo_transfer_quality", "full")
                }
            }
            return "full"
        }

    val service1WifiPhotoTransferAutoRotateImages:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_auto_rotate_images", false)
                }
            }
            return false
        }

    val service1WifiTransferScreenshots:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_screenshots", true)
                }
            }
            return true
        }

    val service1WifiTransferRAWJPEG:String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_wifi_transfer_raw_jpeg", "both")
                }
            }
            return "both"
        }

    val service1WifiTransferHEICToJPEG:String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    // The key ends in "heic_jpeg" without "to", so the property name and the key
                    // differ.
                    return it.getString("service_1_wifi_transfer_heic_jpeg", "off")
                }
            }
            return "off"
        }

    val service1WifiTransferJPEGQuality:String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_wifi_transfer_jpeg_quality", "very_high")
                }
            }
            return "very_high"
        }

    val service1WifiTransferVideos:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_videos", true)
                }
            }
            return true
        }

    val service1WifiTransferWhatsApp:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_whatsapp", true)
                }
            }
            return true
        }

    val service1WifiTransferLocation:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_location", true)
                }
            }
            return true
        }

    val service1WifiMediaSkippedWarning:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_media_skipped_warning", true)
                }
            }
            return true
        }

    /**
     * The cellular group mirrors the Wi-Fi group key for key, with the same defaults. Those
     * defaults are written out separately, so changing one group's default leaves the other
     * untouched.
     */
    val service1CellularTransferPhotos:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_transfer_photos", true)
                }
            }
            return true
        }

    val service1CellularPhotoTransferQuality: String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_cellular_transfer_photo_transfer_quality", "full")
                }
            }
            return "full"
        }

    val service1CellularPhotoTransferAutoRotateImages:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_auto_rotate_images", false)
                }
            }
            return false
        }

    val service1CellularTransferScreenshots:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_screenshots", true)
                }
            }
            return true
        }

    val service1CellularTransferRAWJPEG:String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_cellular_transfer_raw_jpeg", "both")
                }
            }
            return "both"
        }

    val service1CellularTransferHEICToJPEG:String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_cellular_transfer_heic_jpeg", "off")
                }
            }
            return "off"
        }

    val service1CellularTransferJPEGQuality:String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_cellular_transfer_jpeg_quality", "very_high")
                }
            }
            return "very_high"
        }

    val service1CellularTransferVideos:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_videos", true)
                }
            }
            return true
        }

    val service1CellularTransferWhatsApp:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_whatsapp", true)
                }
            }
            return true
        }

    val service1CellularTransferLocation:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_location", true)
                }
            }
            return true
        }

    val service1CellularMediaSkippedWarning:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_media_skipped_warning", true)
                }
            }
            return true
        }
		
	val applyService2Settings:Boolean
		get() {
		    restrictionsManager?.let {	
				val myRestrictionsBundle = it.applicationRestrictions
				// Settings for the second target sit in their own nested "service_2_target"
				// bundle, separate from "service_1_target".
				val service2Bundle = myRestrictionsBundle.getBundle("service_2_target")
				service2Bundle?.let {
					// This defaults to false, so the second target's settings stay off unless the
					// restriction explicitly enables them.
					return it.getBoolean("service_2_target_apply_settings", false)
				}
			}
			return false
		}
		
	val service2Title:String
		get() {
		    restrictionsManager?.let {	
				val myRestrictionsBundle = it.applicationRestrictions
				val service2Bundle = myRestrictionsBundle.getBundle("service_2_target")
				service2Bundle?.let {
					// This returns an empty title whenever the manager, the bundle or the key is
					// absent.
					return it.getString("service_2_title", "")
				}
			}
			return ""
		}
}

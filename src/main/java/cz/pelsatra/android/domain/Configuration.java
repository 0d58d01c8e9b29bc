/*
 * Turns the server's configuration struct into a Serializable object, all in the constructor. URLs
 * are normalized and kept as strings, limits fall back to defaults, and the age, sex, region and
 * status lists are parsed once, along with the optional user and discussion categories. The other
 * methods look things up in those lists, resolve localities from URL ids or numeric ids, and build
 * photo URLs with crop and resize parameters. Only the user can change after construction, through
 * setUser. URL getters reparse the stored strings into Uri objects on each call.
 */
package cz.pelsatra.android.domain;

import android.net.Uri;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.AnucArrayWrapper;
import cz.pelsatra.android.backend.request.AnucStructWrapper;
import cz.pelsatra.android.backend.request.Parser;
import cz.pelsatra.android.util.ValueUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Immutable data class representing server configuration. The only mutable
 * property is user.
 */
public class Configuration implements Serializable {

	private static final long serialVersionUID = 7233623984811640831L;
	private String loginUrl;
	private String registerUrl;
	private String selfUrl;
	private String cookieDomain;
	private String mediaServer;
	private String pushServer;
	/**
	 * Raw heartbeat in milliseconds as sent by the server. The getter returns a shortened value.
	 */
	private long pushTokenHeartbeat;

	private boolean debug;
	private int maxMottoLength;
	private int maxCommentLength;
	private int maxReportLength;
    private int maxMessageLength;
    private int maxUnreadConversations;
	private int maxDiscussionNameLength;

	private NewEvents newEvents;

	/**
	 * Null when the struct has no filter_age; otherwise sorted ascending by the Age ordering.
	 */
	private List<Age> filterAgeDef;
	/**
	 * Null when the struct has no filter_sex. The sex lookups below iterate it directly, so they
	 * need it present.
	 */
	private List<Sex> filterSexDef;
	/**
	 * The first element is the root region from filter_location_root, followed by the
	 * filter_location regions in array order.
	 */
	private List<Region> regions;
	private List<Status> statuses;

	/** can be null if not logged in */
	private UserProfile user;

	/**
	 * Used to determine if given {@link Photo} is one of default images, that
	 * don't have to be displayed in ball.
	 */
	private static final Set<String> specialProfileImages = new HashSet<String>(Arrays.asList("default", "kluci", "muzi", "holky", "zeny", "lesbicky", "gayove"));
    /**
     * List of discussion categories
     */
    private DiscussionCategories discussionCategories;

    /**
     * The URL keys must be present, since parseUri(String, String) calls contains on each value.
     */
    public Configuration(AnucStructWrapper struct) throws DataManagerException {
		// non-null fields
		loginUrl = uriToString(parseUri(struct.getString("login_url"), "http"));
		mediaServer = removeEndSlashIfNeeded(uriToString(parseUri(struct.getString("media_server"), "http")));
		registerUrl = uriToString(parseUri(struct.getString("register_url"), "http"));
		selfUrl = uriToString(parseUri(struct.getString("self_url"), "http"));
		cookieDomain = struct.getString("cookie_domain");
        // The push server gets the ws scheme when none is given, and its trailing slash is removed
        // the same way.
        pushServer = removeEndSlashIfNeeded(uriToString(parseUri(struct.getString("push_server"), "ws")));
		// Defaults to 300000 when the key is absent.
		pushTokenHeartbeat = struct.getInt("push_token_heartbeat", 300000);

		// default values
		debug = struct.getBoolean("debug");
		maxCommentLength = struct.getInt("max_comment_length", 200);
        maxMessageLength = struct.getInt("max_message_length", 200);
		maxMottoLength = struct.getInt("max_motto_length", 300);
        maxUnreadConversations = struct.getInt("max_unread_conversations", 0);
		maxReportLength = struct.getInt("max_report_length", 200);
		maxDiscussionNameLength = struct.getInt("max_discussion_name_length", 32);

		// nullable fields
		filterAgeDef = struct.getFrpcStruct("filter_age") == null ? null : parseAgeFilter(struct.getFrpcStruct("filter_age"));
		filterSexDef = struct.getFrpcStruct("filter_sex") == null ? null : parseSexFilter(struct.getFrpcStruct("filter_sex"));
		// filter_location_root is read unconditionally, so it must be present, while
		// filter_location may be absent.
		regions = parseRegions(struct.getFrpcArray("filter_location"), struct.getFrpcStruct("filter_location_root"));
        statuses = parseStatuses(struct.getFrpcStruct("statuses"));

		// The user parser receives this configuration, so it runs after the URLs, limits, filters
		// and regions above are set.
		AnucStructWrapper userStruct = struct.getFrpcStruct("user");
		if (userStruct != null) {
			setUser(Parser.getInstance().parseUserProfile(userStruct, this));
		}
        // containsKey decides presence here, so the categories stay null when the key is missing.
        this.discussionCategories = struct.containsKey("discussion_categories") ?
                new DiscussionCategories(struct.getFrpcArray("discussion_categories")) : null;
    }

    /**
     * Parses string representing URI to the actual {@link Uri} instance. If
     * param is null, null is returned.
     */
	private Uri parseUri(String str) {
		// Null-tolerant variant used by the getters to turn stored strings back into Uri objects.
		return str == null ? null : Uri.parse(str);
	}

    /**
     * Parses string representing URI to the actual {@link Uri} instance.
     * @param protocol protocol to use if given str doesn't contain one ([protocol]://[str] is parsed)
     */
	private Uri parseUri(String str, String protocol) {
        return !str.contains("://") ? Uri.parse(protocol + "://" + str) : Uri.parse(str);
	}

    /**
     * Converts actual {@link Uri} instance to string. If param is null, null is returned.
     */
    private String uriToString(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    private String removeEndSlashIfNeeded(String uri) {
        // Removes at most one trailing slash, so "a//" becomes "a/".
        if(uri.endsWith("/")) {
            uri = uri.substring(0, uri.length() - 1);
        }
        return uri;
    }

    private List<Age> parseAgeFilter(AnucStructWrapper struct) {
		List<Age> result = new ArrayList<Age>();

		// Keys serve only to reach each nested age. Their order does not matter because the list
		// is sorted afterwards.
		for (String structId : struct.getKeys()) {
			result.add(new Age(struct.getFrpcStruct(structId)));
		}

		// sort ages to ascending order
		Collections.sort(result);

		return result;
	}

	private List<Sex> parseSexFilter(AnucStructWrapper struct) {
		List<Sex> result = new ArrayList<Sex>();
		// Order follows the struct's key iteration, and getDefaultSex falls back to the first
		// entry, so this order decides that fallback.
		for (String key : struct.getKeys()) {
			AnucStructWrapper sexStruct = struct.getFrpcStruct(key);
			result.add(new Sex(sexStruct));
		}
		return result;
	}

	private List<Region> parseRegions(AnucArrayWrapper regionsArray, AnucStructWrapper regionRoot) {
        List<Region> parsedRegions = new ArrayList<Region>();
        // The root region is built with a null district list and placed at index 0.
        // getRegionsWithoutRoot and getDefaultLocalityUrlId rely on that position.
        parsedRegions.add(parseRegion(regionRoot, null));

		if (regionsArray != null) {
			for (int i = 0; i < regionsArray.getLength(); i++) {
				AnucStructWrapper struct = regionsArray.getFrpcStruct(i);

				// Each District takes its parent Region, so the region is created first and this
				// list is filled only afterwards.
				ArrayList<District> districtList = new ArrayList<District>();
                Region region = parseRegion(struct, districtList);

				parsedRegions.add(region);

				List<District> parsedDistricts = parseDistricts(struct.getFrpcArray("districts"), region);
				if (parsedDistricts != null) {
					districtList.addAll(parsedDistricts);
				}
			}
		}

		return parsedRegions;
	}

	/**
	 * @param districts list of the region's districts, passed to the created region
	 */
	private Region parseRegion(AnucStructWrapper regionStruct, ArrayList<District> districts) {
		// A missing default flag means the region is not the default.
		return new Region(regionStruct.getInt("region_id"), regionStruct.getString("url"), regionStruct.getString("name"), regionStruct.getString("genitiv"), districts,
				regionStruct.getBoolean("default", false));
	}

	private List<District> parseDistricts(AnucArrayWrapper districtArray, Region parentRegion) {
		List<District> parsedDistricts = new ArrayList<District>();

		if (districtArray != null) {
			for (int i = 0; i < districtArray.getLength(); i++) {
				AnucStructWrapper districtStruct = districtArray.getFrpcStruct(i);
				parsedDistricts.add(new District(districtStruct.getLong("district_id"), districtStruct.getString("url"), districtStruct.getString("name"), districtStruct
						.getString("genitiv"), parentRegion, districtStruct.getBoolean("default", false)));
			}
		}

		return parsedDistricts;
	}

    /**
     * The statuses struct is read without a null check, so the key must be present.
     */
    private List<Status> parseStatuses(AnucStructWrapper statusStructArray) {
        List<Status> parsedStatuses = new ArrayList<Status>();

        for (String key : statusStructArray.getKeys()) {
            parsedStatuses.add(new Status(statusStructArray.getFrpcStruct(key)));
        }
        return parsedStatuses;
    }

    public Uri getLoginUrl() {
        return parseUri(loginUrl);
	}

	public String getCookieDomain() {
		return cookieDomain;
	}

	public Uri getSelfUrl() {
        return parseUri(selfUrl);
    }

	public Uri getMediaServer() {
        return parseUri(mediaServer);
	}

    public Uri getPushServer() {
        return parseUri(pushServer);
    }

	/**
	 * @return four fifths of push token heartbeat, 1 minute minimum
	 */
	public long getPushTokenHeartbeat() {
        // For example, 300000 gives 240000, while 60000 gives 48000, which is raised to 60000.
        return Math.max(pushTokenHeartbeat * 4 / 5, 60000L);
	}

	public Uri getRegisterUrl() {
        return parseUri(registerUrl);
	}

	public boolean isDebug() {
		return debug;
	}

	public int getMaxMottoLength() {
		return maxMottoLength;
	}

	public int getMaxCommentLength() {
		return maxCommentLength;
	}

	public int getMaxReportLength() {
		return maxReportLength;
	}

	public int getMaxDiscussionNameLength() {
		return maxDiscussionNameLength;
	}

	public List<Age> getFilterAgeDef() {
		return filterAgeDef;
	}

	public List<Sex> getFilterSexDef() {
		return filterSexDef;
	}

	public List<Region> getRegions() {
		return regions;
	}

    /**
     * Same as {@link #getRegions()} but leaves out root region
     * @return {@link #regions} without first element if it is the root region (id 0).
     */
    public List<Region> getRegionsWithoutRoot() {
        // The root is recognized by id 0. The returned subList is a view over the stored list.
        if(regions != null && !regions.isEmpty() && regions.get(0).getId() == 0) {
            return this.regions.subList(1, this.regions.size());
        } else {
            return this.regions;
        }
    }

	public List<Status> getStatuses() {
        return statuses;
    }

	public Sex getSex(Sex.Id id) {
		if (id != null) {
			// Enum ids are compared by identity. A null id skips the search.
			for (Sex sex : filterSexDef) {
				if (id == sex.getId()) {
					return sex;
				}
			}
		}

		return null;
	}

	public Sex getSex(Long id) {
		if (id != null) {
			long idVal = id;
			for (Sex sex : filterSexDef) {
				if (idVal == sex.getIdNumeric()) {
					return sex;
				}
			}
		}

		return null;
	}

	/**
	 * Scans regions in order and stops at the first region or district whose URL id matches. A
	 * region match leaves the district null, and a district match also sets its region. An empty
	 * or unmatched id writes null to both.
	 */
	public void resolveLocality(String urlId, HasLocality hasLocality) {
	    Region r = null;
	    District d = null;

	    if (!ValueUtils.isEmpty(urlId)) {
	        out:
	        for (Region reg : regions) {
	            if (urlId.equals(reg.getUrlId())) {
	                r = reg;
                    break out;
                }

	            if (reg.getDistricts() != null) {
	                for (District dist : reg.getDistricts()) {
                        if (urlId.equals(dist.getUrlId())) {
                            d = dist;
                            r = reg;
                            break out;
                        }
	                }
	            }
	        }
		}

	    hasLocality.setDistrict(d);
	    hasLocality.setRegion(r);
	}

	public void resolveLocality(String urlId, HasLocalityId hasLocalityId) {
		HasLocality hasLocality = new SimpleLocality();
		resolveLocality(urlId, hasLocality);

        // Writes 0 for whichever part was not resolved.
        hasLocalityId.setDistrictId(hasLocality.getDistrict() == null ? 0 : hasLocality.getDistrict().getId());
        hasLocalityId.setRegionId(hasLocality.getRegion() != null ? hasLocality.getRegion().getId() : 0);
	}

	/**
	 * Returns the first region or district in list order with this URL id, the root included, or
	 * null if there is none.
	 */
	public Locality findLocality(String urlId) {
		for (Region region : regions) {
			if (region.getUrlId().equals(urlId)) {
				return region;
			}

			List<District> districts = region.getDistricts();
			if (districts == null) {
				continue;
			}

			for (District district : districts) {
				if (district.getUrlId().equals(urlId)) {
					return district;
				}
			}
		}

		return null;
	}

	/**
	 * districtId 0 selects the region itself. The loop stops at the first region with regionId, so
	 * (5, 12) returns district 12 of region 5 or null, without checking later regions.
	 */
	public Locality findLocality(long regionId, long districtId) {
        for (Region region : regions) {
            if (region.getId() == regionId) {
                if (districtId == 0) {
                    return region;
                } else if (region.getDistricts() != null) {
                    for (District district : region.getDistricts()) {
                        if (district.getId() == districtId) {
                            return district;
                        }
                    }
                }

                break;
            }
        }

		return null;
	}
	
	/**
	 * Find a region or a district with given ids
	 * @return {@link Locality} instance if match was found, <code>null</code> otherwise
	 */
	public Locality findLocality(HasLocalityId obj) {
		return findLocality(obj.getRegionId(), obj.getDistrictId());
	}

	/**
	 * @return URL of image for user profile ball, default profile images are ignored.
	 */
	public String getBallPhotoUrl(Photo photo, int minSize) {
	    return getBallPhotoUrl(photo, minSize, true);
	}

    /**
     * @param ignoreDefaultImages if <code>true</code>, <code>null</code> is returned for default profile images
     * @return URL of trimmed image for user profile ball, resized to 320 px if wider
     */
    public String getBallPhotoUrl(Photo photo, int minSize, boolean ignoreDefaultImages) {
        String url = null;

        // Requires a trim. Default images are recognized by their upload hash.
        if (photo != null && photo.getTrim() != null
                && (!ignoreDefaultImages || !specialProfileImages.contains(photo.getUploadHash()))) {
            url = photo.getUrl();


            // With trim 10,20,300,300 and width 640, the result is the photo URL plus
            // "?fl=cro,10,20,300,300|res,320,,1,000000". A width of 320 or less adds no resize
            // part.
            String param = String.format("?fl=cro,%d,%d,%d,%d", photo.trimX, photo.trimY, photo.trimW, photo.trimH);

            url += param;

            if (photo.getWidth() > 320) {
                url += "|res,320,,1,000000";
            }
        }

        return url;
    }

	/**
	 * @return URL of image for photo gallery
	 */
	public String getGalleryPhotoUrl(Photo photo, int minSize) {
		String url = null;

		if (photo != null) {
			url = photo.getUrl();

			// Photos wider than 840 get a resize parameter; narrower ones use the plain URL.
			if (photo.getWidth() > 840) {
				url += "?fl=res,840,,1,000000";
			}
		}

		return url;
	}




	public void setUser(UserProfile user) {
		this.user = user;
	}

	public UserProfile getUser() {
		return user;
	}

	public String getDefaultLocalityUrlId() {
		// Returns the URL id of the first default district in region order. If there is none, the
		// root region at index 0 supplies the fallback.
		for (Region region : regions) {
			List<District> districts = region.getDistricts();
			if (ValueUtils.isEmpty(districts)) {
				continue;
			}

			for (District district : districts) {
				if (district.isDefault()) {
					return district.getUrlId();
				}
			}
		}

		return regions.get(0).getUrlId();
	}

	/**
	 * @return true, if configuration contains info about user who is logged in
	 * and his status is valid
	 */
	public boolean isExtendedActionsEnabled() {
		// Boolean.TRUE.equals treats a null validity flag as false.
		return user != null && Boolean.TRUE.equals(user.getValid());
	}

	public int getMaxMessageLength() {
		return maxMessageLength;
	}


	/**
	 * @return default age definition
	 */
	public Age getDefaultAgeDef() {
		// Returns null when no age is flagged default. The list must be present.
		for (Age age : filterAgeDef) {
			if (age.isDefaultAge()) {
				return age;
			}
		}

		return null;
	}

	public Age findAgeById(Integer id) {
		if (id != null) {
			for (Age age : filterAgeDef) {
				// The Integer is unboxed for the comparison.
				if (age.getId() == id) {
					return age;
				}
			}
		}

		return null;
	}

    public Status findStatusById(long id) {
        // Linear search that returns null if no status has the id.
        for (Status status : statuses) {
            if (status.getId() == id) {
                return status;
            }
        }

        return null;
    }

	/**
	 * @return default sex definition
	 */
	public Sex getDefaultSex() {
		for (Sex sex : filterSexDef) {
			if (sex.isDefaultSex()) {
				return sex;
			}
		}

		// With no sex flagged default, the first parsed one is returned, and an empty list throws.
		return filterSexDef.get(0);
	}

	public Sex findSexById(Integer id) {
		if (id != null) {
			for (Sex sex : filterSexDef) {
				if (sex.getIdNumeric() == id) {
					return sex;
				}
			}
		}

		return null;
	}

	/**
	 * @return simplified logged user's Sex: {@link cz.pelsatra.android.domain.Sex.Id#MAN} or {@link cz.pelsatra.android.domain.Sex.Id#WOMAN} .
	 * If not logged in, returns null.
	 */
	public Sex.Id getUserSexSimplified() {
		Sex.Id sex = null;

		if (getUser() != null) {
			Sex userSex = getUser().getSex();

			if (userSex != null) {
				// WOMAN and LESBIAN map to WOMAN, and every other sex maps to MAN.
				sex = userSex.getId() == Sex.Id.WOMAN || userSex.getId() == Sex.Id.LESBIAN ? Sex.Id.WOMAN : Sex.Id.MAN;
			}
		}

		return sex;
	}

    public DiscussionCategories getDiscussionCategories() {
        // Returns a new DiscussionCategories built from the stored one, or null.
        return discussionCategories == null ? null : new DiscussionCategories(discussionCategories);
    }
}

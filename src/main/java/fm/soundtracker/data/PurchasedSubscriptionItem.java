/*
 * Holds three date values as strings that default to empty, with plain getters and setters and no
 * parsing or validation.
 */
package fm.soundtracker.data;

public class PurchasedSubscriptionItem {
    private String trialExpirationDate = "";
    private String premiumExpirationDate = "";
    private String lastCheckServerDate = "";

	public String getTrialExpirationDate() {
		return trialExpirationDate;
	}
	public void setTrialExpirationDate(String trialExpirationDate) {
		this.trialExpirationDate = trialExpirationDate;
	}
	
    public String getPremiumExpirationDate() {
        return premiumExpirationDate;
    }
    public void setPremiumExpirationDate(String premiumExpirationDate) {
        this.premiumExpirationDate = premiumExpirationDate;
    }
    
    public String getLastCheckServerDate() {
        return lastCheckServerDate;
    }
    public void setLastCheckServerDate(String lastCheckServerDate) {
        this.lastCheckServerDate = lastCheckServerDate;
    }
}

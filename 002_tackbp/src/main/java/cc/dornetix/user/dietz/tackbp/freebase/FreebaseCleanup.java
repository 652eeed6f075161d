/*
 * Builds a cleaned relation store from a Freebase store held in Redis: originalToTacRelations
 * opens two local connections, selects the source and target databases, and runs the relation
 * extractors in sequence. Each extractor reads subject or mediator ids from a set keyed by a
 * property path and follows the linked entities through FbRedisBasics keys. It registers their
 * English names with nameToId and writes paired facts in both directions with addFbFact. Facts
 * live in one target hash per entity id, whose fields are a relation label plus a counter.
 * Looked-up names go to standard output and skipped records to standard error.
 */
package cc.dornetix.user.dietz.tackbp.freebase;

import static cc.dornetix.user.dietz.tackbp.freebase.FbRedisBasics.encode;
import static cc.dornetix.user.dietz.tackbp.freebase.FbRedisBasics.readDestValue;
import static cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo.connectOnLocal;
import static cc.dornetix.user.dietz.tackbp.triplestore.RedisWrapping.normalizeName;
import static cc.dornetix.user.dietz.tackbp.triplestore.RedisWrapping.wrapFbName;

import cc.dornetix.user.dietz.tackbp.freebase.FbRedisBasics.DestValue;
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class FreebaseCleanup {

	/**
	 * For every English name of sourceId, adds sourceId to the target set of the normalized name,
	 * so several entities can share one name entry. It also records the unnormalized name as a
	 * "name" fact.
	 */
	public void nameToId(String sourceId, Jedis fromJedis, Jedis toJedis){
		String property = "/type/object/name";

		Set<byte[]> namesB = fromJedis.smembers(encode(sourceId,
				property));

		for (byte[] nameB : namesB) {
			DestValue name = readDestValue(nameB);
			if ("/lang/en".equals(name.dest)) {
				String fullname =  name.value;
				String normName = normalizeName(fullname);

				toJedis.sadd(wrapFbName(normName), sourceId);
				addFbFact(toJedis, sourceId, "name", fullname);
			}
		}
	}

	/**
	 * Does the same lookup as FbRedisBasics.readName but yields "?" when there is no English name.
	 * Here it builds labels from title and role entities and supplies the printed names.
	 */
	private static String readName(String sourceId, Jedis nameJedis) {
		String property = "/type/object/name";

		Set<byte[]> namesB = nameJedis.smembers(encode(sourceId,
				property));

		for (byte[] nameB : namesB) {
			DestValue name = readDestValue(nameB);
			if ("/lang/en".equals(name.dest)) {
				return name.value;
			}
		}

		return "?";
	}

	/**
	 * Fields are "property N", with N counting from 0. The value is skipped if any field starting
	 * with property already holds it; otherwise HSETNX is retried with a growing N until a free
	 * field is written. Example: with "spouse 0" and "spouse 1" taken, a third spouse lands in
	 * "spouse 2" after two failed attempts.
	 */
	private void addFbFact(Jedis toJedis, String srcId, String property, String value){
		boolean alreadyContained = false;
		int count = 0; long res = 0;

		Map<String, String> stringMap = toJedis.hgetAll(srcId);
		for(String key : stringMap.keySet()){
			if(key.startsWith(property) && stringMap.get(key).equals(value)){
				alreadyContained = true;
				return;
			}
		}

		// HSETNX returns 0 when the field exists, so the loop ends at the first unused counter.
		while(res == 0){
			res = toJedis.hsetnx(srcId, property + " " + count, value);
			count++;
		}
	}

	/**
	 * Each member of the property set is a marriage node. Its spouse destinations are collected,
	 * and every ordered pair of distinct spouses gets a "spouse" fact, so spouses A and B yield
	 * A→B and B→A.
	 */
	private void addSpouses(Jedis fromJedis, Jedis toJedis){
		String property = "/people/marriage/spouse";

		Set<String> marriageObjects = fromJedis.smembers(property);
		for(String marObje : marriageObjects){
			System.out.println("marObje = " + marObje);

			Set<byte[]> marriageValues = fromJedis.smembers(encode(marObje, property));
			ArrayList<String> spouses = new ArrayList<String>();

			for(byte[] mvalue : marriageValues){
				DestValue dv = readDestValue(mvalue);

				spouses.add(dv.dest);

				nameToId(dv.dest, fromJedis, toJedis);
			}

			for(String spouseId: spouses){
				for(String otherSpouseId : spouses){
					if(!spouseId.equals(otherSpouseId)){
						addFbFact(toJedis, spouseId, "spouse", otherSpouseId);
					}
				}
			}
		}
	}

	/**
	 * Reads people from the founder property set. For each organization a person founded, it
	 * writes organizationFoundedBy on the organization and organizationFounderOf on the person,
	 * registering both names first.
	 */
	private void addOrganizationFounder(Jedis fromJedis, Jedis toJedis){
		String property = "/organization/organization_founder/organizations_founded";

		Set<String> personObjects = fromJedis.smembers(property);
		for(String person : personObjects){
			nameToId(person, fromJedis, toJedis);

			// Every organization the person founded is recorded.
			for(byte[] orgB : fromJedis.smembers(encode(person, property))){
				DestValue orgDv = readDestValue(orgB);

				if(orgDv == null){
					System.err.println("addOrganizationFounder:"+orgDv);
					continue;
				}

				nameToId(orgDv.dest, fromJedis, toJedis);

				// These looked-up names serve only the console output below.
				String orgName = readName(orgDv.dest, fromJedis);
				String perName = readName(person, fromJedis);

				System.out.println("perName = " + perName);
				System.out.println("orgName = " + orgName);

				addFbFact(toJedis, orgDv.dest, "organizationFoundedBy", person);
				addFbFact(toJedis, person, "organizationFounderOf", orgDv.dest);
			}
		}
	}

	/**
	 * Each member of the person property set is an employment node. SRANDMEMBER picks one
	 * arbitrary value per property, so a node with several people or companies contributes only
	 * one pair. A title entity's English name becomes part of the label, as in "employed (CEO)".
	 * Names are registered in the name index only in that titled branch.
	 */
	private void addEmploymentTenure(Jedis fromJedis, Jedis toJedis){
		String propertyPer = "/business/employment_tenure/person";
		String propertyOrg = "/business/employment_tenure/company";
		String propertyTitle = "/business/employment_tenure/title";

		Set<String> mediatorObjects = fromJedis.smembers(propertyPer);
		for(String med: mediatorObjects){
			DestValue perDv = readDestValue(fromJedis.srandmember(encode(med, propertyPer)));
			DestValue orgDv = readDestValue(fromJedis.srandmember(encode(med, propertyOrg)));
			DestValue titleDv = readDestValue(fromJedis.srandmember(encode(med, propertyTitle)));

			// A missing person or company makes readDestValue return null, and such nodes are
			// logged and skipped. A missing title only selects the unlabeled branch.
			if(orgDv == null || perDv == null){
				System.err.println("addEmploymentTenure:"+orgDv+" / "+perDv);
				continue;
			}

			String orgName = readName(orgDv.dest, fromJedis);
			String perName = readName(perDv.dest, fromJedis);

			System.out.println("perName = " + perName);
			System.out.println("orgName = " + orgName);

			if(titleDv != null) {
				String titleName = readName(titleDv.dest, fromJedis);
				nameToId(orgDv.dest, fromJedis, toJedis);
				nameToId(perDv.dest, fromJedis, toJedis);

				System.out.println("titleName = " + titleName);

				addFbFact(toJedis, orgDv.dest, "employed (" + titleName + ")", perDv.dest);
				addFbFact(toJedis, perDv.dest, "employedBy (" + titleName + ")", orgDv.dest);
			} else{
				addFbFact(toJedis, orgDv.dest, "employed", perDv.dest);
				addFbFact(toJedis, perDv.dest, "employedBy", orgDv.dest);
			}
		}
	}

	/**
	 * Follows the same mediator pattern as employment, without a title, and writes
	 * hasOrganizationMember and organizationMemberOf.
	 */
	private void addOrganizationMembership(Jedis fromJedis, Jedis toJedis){
		String propertyPer = "/organization/organization_membership/member";
		String propertyOrg = "/organization/organization_membership/organization";

		Set<String> mediatorObjects = fromJedis.smembers(propertyPer);
		for(String med: mediatorObjects){
			DestValue perDv = readDestValue(fromJedis.srandmember(encode(med, propertyPer)));
			DestValue orgDv = readDestValue(fromJedis.srandmember(encode(med, propertyOrg)));
			if(orgDv == null || perDv == null){
				System.err.println("addOrganizationMembership:"+orgDv+" / "+perDv);
				continue;
			}

			String orgName = readName(orgDv.dest, fromJedis);
			String perName = readName(perDv.dest, fromJedis);

			System.out.println("perName = " + perName);
			System.out.println("orgName = " + orgName);

			addFbFact(toJedis, orgDv.dest, "hasOrganizationMember", perDv.dest);
			addFbFact(toJedis, perDv.dest, "organizationMemberOf", orgDv.dest);
		}
	}

	/**
	 * Role wins over title when both exist. A role label comes from the role entity's English
	 * name. A title label is the stored literal value of the title member, not a name lookup.
	 */
	private void addOrganizationBoardmember(Jedis fromJedis, Jedis toJedis){
		String propertyPer = "/organization/organization_board_membership/member";
		String propertyOrg = "/organization/organization_board_membership/organization";
		String propertyTitle = "/organization/organization_board_membership/title";
		String propertyRole = "/organization/organization_board_membership/role";

		Set<String> mediatorObjects = fromJedis.smembers(propertyPer);
		for(String med: mediatorObjects){
			DestValue perDv = readDestValue(fromJedis.srandmember(encode(med, propertyPer)));
			DestValue orgDv = readDestValue(fromJedis.srandmember(encode(med, propertyOrg)));
			DestValue titleDv = readDestValue(fromJedis.srandmember(encode(med, propertyTitle)));
			DestValue roleDv = readDestValue(fromJedis.srandmember(encode(med, propertyRole)));
			if(orgDv == null || perDv == null){
				System.err.println("addOrganizationBoardmember:"+orgDv+" / "+perDv);
				continue;
			}

			String orgName = readName(orgDv.dest, fromJedis);
			String perName = readName(perDv.dest, fromJedis);

			System.out.println("perName = " + perName);
			System.out.println("orgName = " + orgName);

			if(roleDv != null) {
				System.out.println("roleDv = " + roleDv);

				String roleName = readName(roleDv.dest, fromJedis);

				System.out.println("roleName = " + roleName);

				addFbFact(toJedis, orgDv.dest, "hasOrganizationBoardMember (" + roleName + ")", perDv.dest);
				addFbFact(toJedis, perDv.dest, "organizationBoardMemberOf (" + roleName + ")", orgDv.dest);
			} else if(titleDv != null){
				String titleName = titleDv.value;
				nameToId(orgDv.dest, fromJedis, toJedis);
				nameToId(perDv.dest, fromJedis, toJedis);

				System.out.println("titleName = " + titleName);

				addFbFact(toJedis, orgDv.dest, "hasOrganizationBoardMember (" + titleName + ")", perDv.dest);
				addFbFact(toJedis, perDv.dest, "organizationBoardMemberOf (" + titleName + ")", orgDv.dest);
			} else{
				addFbFact(toJedis, orgDv.dest, "hasOrganizationBoardMember", perDv.dest);
				addFbFact(toJedis, perDv.dest, "organizationBoardMemberOf", orgDv.dest);
			}
		}
	}

	/**
	 * Mirrors the board-member extractor with the leadership properties and the
	 * hasOrganizationLeader / leaderOfOrganization labels, including the role-before-title order.
	 */
	private void addOrganizationLeadership(Jedis fromJedis, Jedis toJedis){
		String propertyPer = "/organization/leadership/person";
		String propertyOrg = "/organization/leadership/organization";
		String propertyTitle = "/organization/leadership/title";
		String propertyRole = "/organization/leadership/role";

		Set<String> mediatorObjects = fromJedis.smembers(propertyPer);
		for(String med: mediatorObjects){
			DestValue perDv = readDestValue(fromJedis.srandmember(encode(med, propertyPer)));
			DestValue orgDv = readDestValue(fromJedis.srandmember(encode(med, propertyOrg)));
			DestValue titleDv = readDestValue(fromJedis.srandmember(encode(med, propertyTitle)));
			DestValue roleDv = readDestValue(fromJedis.srandmember(encode(med, propertyRole)));
			if(orgDv == null || perDv == null){
				System.err.println("addOrganizationLeadership:"+orgDv+" / "+perDv);
				continue;
			}

			String orgName = readName(orgDv.dest, fromJedis);
			String perName = readName(perDv.dest, fromJedis);

			System.out.println("perName = " + perName);
			System.out.println("orgName = " + orgName);

			if(roleDv != null) {
				System.out.println("roleDv = " + roleDv);

				String roleName = readName(roleDv.dest, fromJedis);

				System.out.println("roleName = " + roleName);

				addFbFact(toJedis, orgDv.dest, "hasOrganizationLeader (" + roleName + ")", perDv.dest);
				addFbFact(toJedis, perDv.dest, "leaderOfOrganization (" + roleName + ")", orgDv.dest);
			} else if(titleDv != null){
				String titleName = titleDv.value;
				nameToId(orgDv.dest, fromJedis, toJedis);
				nameToId(perDv.dest, fromJedis, toJedis);

				System.out.println("titleName = " + titleName);

				addFbFact(toJedis, orgDv.dest, "hasOrganizationLeader (" + titleName + ")", perDv.dest);
				addFbFact(toJedis, perDv.dest, "leaderOfOrganization (" + titleName + ")", orgDv.dest);
			} else{
				addFbFact(toJedis, orgDv.dest, "hasOrganizationLeader", perDv.dest);
				addFbFact(toJedis, perDv.dest, "leaderOfOrganization", orgDv.dest);
			}
		}
	}

	/**
	 * Works on two levels of mediators. The outer loop walks committees from the committee_of set
	 * and takes one organization per committee; the inner loop walks the committee's member nodes,
	 * each naming a person and optionally a title. The fact links the person directly to the
	 * organization, not to the committee.
	 */
	private void addOrganizationCommitteeMembership(Jedis fromJedis, Jedis toJedis){
		String propertyPerson = "/organization/organization_committee_membership/member";
		String propertyPositionTitle = "/organization/organization_committee_membership/title";

		String propertySubMediator = "/organization/organization_committee/members";
		String propertyOrganization = "/organization/organization_committee/committee_of";

		Set<String> mediatorObjects = fromJedis.smembers(propertyOrganization);
		for(String med: mediatorObjects){
			DestValue organizationDv = readDestValue(fromJedis.srandmember(encode(med, propertyOrganization)));
			nameToId(organizationDv.dest, fromJedis, toJedis);

			String organizationName = readName(organizationDv.dest, fromJedis);

			Set<byte[]> subMediators = fromJedis.smembers(encode(med, propertySubMediator));

			for(byte[] subMedValue : subMediators) {
				DestValue subMediator = readDestValue(subMedValue);

				DestValue personDv = readDestValue(fromJedis.srandmember(encode(subMediator.dest, propertyPerson)));
				// Member nodes without a person are skipped without a log line.
				if (personDv != null) {
					DestValue titleDv = readDestValue(fromJedis.srandmember(encode(subMediator.dest, propertyPositionTitle)));
					nameToId(personDv.dest, fromJedis, toJedis);
					String person_name = readName(personDv.dest, fromJedis);

					if(titleDv != null) {
						String titleName =readName(titleDv.dest, fromJedis);
						addFbFact(toJedis, organizationDv.dest, "hasCommitteeMember (" + titleName + ")", personDv.dest);
						addFbFact(toJedis, personDv.dest, "committeeMemberOf (" + titleName + ")", organizationDv.dest);
					} else{
						addFbFact(toJedis, organizationDv.dest, "hasCommitteeMember", personDv.dest);
						addFbFact(toJedis, personDv.dest, "committeeMemberOf", organizationDv.dest);
					}
				}
			}
			// Prints one dot per committee to show progress.
			System.out.print(".");
		}
	}

	/**
	 * Extractors run in this fixed order against the same target hashes. Because addFbFact skips a
	 * value already stored under a field starting with the same label, a rerun adds no duplicate
	 * pairs for identical labels.
	 */
	public void originalToTacRelations(){
		Jedis fromJedis = connectOnLocal();
		Jedis toJedis =  connectOnLocal();
		fromJedis.select(RedisInfo.SELECT_ID_FB);
		toJedis.select(RedisInfo.SELECT_ID_FCB);

		addSpouses(fromJedis, toJedis);
		addOrganizationFounder(fromJedis, toJedis);
		addEmploymentTenure(fromJedis, toJedis);
		addOrganizationMembership(fromJedis, toJedis);
		addOrganizationBoardmember(fromJedis, toJedis);
		addOrganizationLeadership(fromJedis, toJedis);
		addOrganizationCommitteeMembership(fromJedis, toJedis);

		toJedis.disconnect();
		fromJedis.disconnect();
	}

	public static void main(String[] args){
		FreebaseCleanup converter = new FreebaseCleanup();
		converter.originalToTacRelations();
	}
}

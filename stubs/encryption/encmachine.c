/*
 * Stand-in for the encryption machine's vendor library, the device that
 * com.tl.easb.crtl.safeCtrl.enc.DLL maps through JNA. A plain device stand-in: it opens no
 * network connection and answers from its inputs. Only the functions the project calls through
 * its jobs are exported.
 *
 * Its one key signs a text as 8 hex digits of a keyed FNV-1a hash (Sjj_SignData); a verify call
 * checks that the last '|' field of its data is the signature of what stands before it.
 * Sessions (Obj_Meter_Formal_*) use the same hash, and data is ciphered by XOR with a key stream.
 * A machine "ip:port" listed in the environment variable ENCMACHINE_DOWN (comma-separated) does
 * not answer: ConnectServer to it fails, and so does every session call after SetIp chose it.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEVICE_KEY "ENCMACHINE-STANDIN"
#define MAX_SOCK 256

static char current[128];
static int sock_open[MAX_SOCK];
static int switch_open[MAX_SOCK];
static int next_sock = 1;
static int r1_count = 0;

static int is_down(const char *machine)
{
	const char *down = getenv("ENCMACHINE_DOWN");
	size_t n = strlen(machine);
	const char *p = down;
	if (!down || n == 0)
		return 0;
	while ((p = strstr(p, machine)) != NULL) {
		if ((p == down || p[-1] == ',') && (p[n] == 0 || p[n] == ','))
			return 1;
		p += n;
	}
	return 0;
}

static unsigned int fnv(unsigned int h, const char *s)
{
	for (; s && *s; s++)
		h = (h ^ (unsigned char) *s) * 16777619u;
	return h;
}

/* Writes n hex digits of the keyed hash of text, without a terminator. */
static void hexn(char *out, int n, const char *key, const char *text)
{
	unsigned int h = fnv(fnv(2166136261u, key), text);
	int i;
	for (i = 0; i < n; i++) {
		if (i % 8 == 0 && i > 0)
			h = (h ^ (unsigned int) i) * 16777619u;
		out[i] = "0123456789ABCDEF"[(h >> ((7 - i % 8) * 4)) & 15];
	}
}

static int valid_sock(int sock)
{
	return sock > 0 && sock < MAX_SOCK && sock_open[sock];
}

/* Checks that the last '|' field of rec signs the rest, and cuts rec down to that rest. */
static int signed_ok(char *rec)
{
	char sign[8];
	char *bar = strrchr(rec, '|');
	if (!bar || strlen(bar + 1) != 8)
		return 0;
	*bar = 0;
	hexn(sign, 8, DEVICE_KEY, rec);
	return memcmp(sign, bar + 1, 8) == 0;
}

static char *copy(const char *s)
{
	return strdup(s ? s : "");
}

static unsigned char key_byte(const char *key, int i)
{
	char idx[16];
	snprintf(idx, sizeof idx, "%d", i);
	return (unsigned char) fnv(fnv(2166136261u, key), idx);
}

int SetIp(const char *ip, const char *port, const char *timeout)
{
	if (!ip || !port || atoi(port) <= 0)
		return -1;
	snprintf(current, sizeof current, "%s:%s", ip, port);
	return 0;
}

int ConnectServer(const char *ip, int port, int time, int *sock)
{
	char machine[128];
	snprintf(machine, sizeof machine, "%s:%d", ip ? ip : "", port);
	if (!ip || is_down(machine) || next_sock >= MAX_SOCK)
		return -1;
	*sock = next_sock++;
	sock_open[*sock] = 1;
	return 0;
}

int Sjj_CloceConnect(int sock)
{
	if (!valid_sock(sock))
		return -1;
	sock_open[sock] = 0;
	return 0;
}

int Sjj_SignData(int sock, const char *data, char *sign, char *cert)
{
	if (!valid_sock(sock) || !data)
		return -1;
	hexn(sign, 8, DEVICE_KEY, data);
	sign[8] = 0;
	strcpy(cert, DEVICE_KEY);
	return 0;
}

int Sjj_VerSignAndDec(int sock, const char *cert, const char *data, char *plain)
{
	char *rec = copy(data);
	int ok = valid_sock(sock) && signed_ok(rec) && strlen(rec) < 1056;
	if (ok)
		strcpy(plain, rec);
	free(rec);
	return ok ? 0 : 1;
}

int Sjj_VerifyMac(int sock, const char *data)
{
	char *rec = copy(data);
	int ok = valid_sock(sock) && signed_ok(rec);
	free(rec);
	return ok ? 0 : 1;
}

/* The signature is the last field and the MAC the one before it. */
int Sjj_VerSignAndMac(int sock, const char *data, const char *cert)
{
	char *rec = copy(data);
	int ok = valid_sock(sock) && signed_ok(rec) && signed_ok(rec);
	free(rec);
	return ok ? 0 : 1;
}

/* Records are joined by '$'; the data may end in "|" and the signer's certificate. */
int Sjj_VerifySign(int sock, const char *cert, const char *data)
{
	char *all = copy(data), *rec, *save = NULL;
	size_t n = strlen(all), c = cert ? strlen(cert) : 0;
	int ok = valid_sock(sock) && n > 0;
	if (c > 0 && n > c && all[n - c - 1] == '|' && strcmp(all + n - c, cert) == 0)
		all[n - c - 1] = 0;
	for (rec = strtok_r(all, "$", &save); ok && rec; rec = strtok_r(NULL, "$", &save))
		ok = signed_ok(rec);
	free(all);
	return ok ? 0 : 1;
}

int Sjj_GenInitControl(int sock, int flag, char *out)
{
	char text[32];
	if (!valid_sock(sock))
		return -1;
	snprintf(text, sizeof text, "%d|%d", sock, flag);
	hexn(out, 64, "INIT", text);
	out[64] = 0;
	return 0;
}

static int soft_switch(int sock, const char *sign, const char *verify, int open)
{
	char expect[8];
	if (!valid_sock(sock) || !sign || strlen(sign) < 8)
		return -1;
	hexn(expect, 8, DEVICE_KEY, verify);
	if (memcmp(expect, sign, 8) != 0)
		return 1;
	switch_open[sock] = open;
	return 0;
}

int Sjj_OpenSoftSwitch(int sock, const char *sign, const char *verify)
{
	return soft_switch(sock, sign, verify, 1);
}

int Sjj_CloseSoftSwitch(int sock, const char *sign, const char *verify)
{
	return soft_switch(sock, sign, verify, 0);
}

/* 0 while the software switch is open, 1 while it is closed. */
int Sjj_CheckSwitchStat(int sock)
{
	if (!valid_sock(sock))
		return -1;
	return switch_open[sock] ? 0 : 1;
}

int Obj_Meter_Formal_InitSession(int keyState, const char *meterNo, const char *asctr, const char *flag,
		char *randHost, char *sessionInit, char *sign)
{
	char text[256];
	if (is_down(current))
		return -1;
	snprintf(text, sizeof text, "%s|%s|%s|%d", meterNo, asctr, flag, keyState);
	hexn(randHost, 32, "RAND", text);
	randHost[32] = 0;
	hexn(sessionInit, 32, "SESSION", text);
	sessionInit[32] = 0;
	snprintf(text, sizeof text, "%s|%s|%s", meterNo, randHost, sessionInit);
	hexn(sign, 8, DEVICE_KEY, text);
	return 0;
}

int Obj_Meter_Formal_VerifySession(int keyState, const char *meterNo, const char *randHost,
		const char *sessionData, const char *sign, char *sessionKey)
{
	char text[512], expect[8];
	if (is_down(current))
		return -1;
	snprintf(text, sizeof text, "%s|%s|%s", meterNo, randHost, sessionData);
	hexn(expect, 8, DEVICE_KEY, text);
	if (!sign || strlen(sign) < 8 || memcmp(expect, sign, 8) != 0)
		return 1;
	snprintf(text, sizeof text, "%s|%s", meterNo, randHost);
	hexn(sessionKey, 32, "KEY", text);
	sessionKey[32] = 0;
	return 0;
}

int Obj_Meter_Formal_GetSessionData(int mode, const char *esamId, const char *sessionKey, int taskType,
		const char *taskData, char *sid, char *attach, char *data, char *mac)
{
	char text[256];
	int i, n = taskData ? (int) strlen(taskData) : 0;
	if (is_down(current))
		return -1;
	if (!taskData || n > 255)
		return 2;
	snprintf(text, sizeof text, "%s|%s", esamId, sessionKey);
	hexn(sid, 8, "SID", text);
	sprintf(attach, "%02X%04X", taskType & 0xFF, n);
	for (i = 0; i < n; i++)
		sprintf(data + 2 * i, "%02X", (unsigned char) taskData[i] ^ key_byte(sessionKey, i));
	data[2 * n] = 0;
	hexn(mac, 8, sessionKey, taskData);
	return 0;
}

int Obj_Meter_Formal_VerifyMeterData(int keyState, int mode, const char *esamId, const char *sessionKey,
		const char *taskData, const char *mac, char *out)
{
	char expect[8];
	unsigned int b;
	int i, n = taskData ? (int) strlen(taskData) / 2 : 0;
	if (is_down(current))
		return -1;
	if (!taskData || n > 255)
		return 2;
	for (i = 0; i < n; i++) {
		if (sscanf(taskData + 2 * i, "%2X", &b) != 1)
			return 2;
		out[i] = (char) (b ^ key_byte(sessionKey, i));
	}
	out[n] = 0;
	hexn(expect, 8, sessionKey, out);
	if (!mac || strlen(mac) < 8 || memcmp(expect, mac, 8) != 0) {
		out[0] = 0;
		return 1;
	}
	return 0;
}

int Terminal_Formal_GetR1(char *r1)
{
	char text[16];
	if (is_down(current))
		return -1;
	snprintf(text, sizeof text, "%d", ++r1_count);
	hexn(r1, 32, "R1", text);
	return 0;
}

/* The counter ciphered under the TEK with the session's ESAM and R3: 40 hex digits. */
int Terminal_Formal_SetOfflineCounter(const char *state, const char *esamNo, const char *tek, const char *tck,
		const char *siv, const char *sessionR3, const char *counter, char *encCounter)
{
	char text[512];
	if (is_down(current) || !counter)
		return -1;
	snprintf(text, sizeof text, "%s|%s|%s", esamNo, sessionR3, counter);
	hexn(encCounter, 40, tek, text);
	return 0;
}

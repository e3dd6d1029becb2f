/*
 * Stand-in for the ID card reader library termb, loaded by JNA (com.prinero.idcard.Termb).
 * The reader is not rebuilt: the card on the reader is the file named by the environment variable
 * TERMB_CARD, in UTF-8, one "field=value" a line: name, sex, nation, borndate (yyyyMMdd), address,
 * idno, department, startdate, enddate, appaddress1, reserve, and photo, the path of the card's
 * photo as a 24-bit BMP. No file, no card. Read_Content writes the photo as zp.bmp in the working
 * folder; GetIdCardTxtInfo hands the fields over in GB18030, as the reader does.
 */
#include <iconv.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct IdCardTxtInfo {
	char name[32];
	char sex[4];
	char nation[20];
	char borndate[10];
	char address[72];
	char idno[20];
	char department[32];
	char startdate[10];
	char enddate[10];
	char appaddress1[72];
	char reserve[40];
};

static FILE *open_card(void)
{
	const char *path = getenv("TERMB_CARD");
	return path == NULL ? NULL : fopen(path, "r");
}

/* Copies the value of field key from the card into out (size bytes, 0-terminated), or gives -1. */
static int card_field(const char *key, char *out, size_t size)
{
	char line[1024];
	size_t klen = strlen(key);
	FILE *f = open_card();

	if (f == NULL)
		return -1;
	while (fgets(line, sizeof line, f) != NULL) {
		if (strncmp(line, key, klen) == 0 && line[klen] == '=') {
			char *val = line + klen + 1;
			val[strcspn(val, "\r\n")] = 0;
			strncpy(out, val, size - 1);
			out[size - 1] = 0;
			fclose(f);
			return 0;
		}
	}
	fclose(f);
	return -1;
}

static void gb_field(iconv_t cd, const char *key, char *out, size_t size)
{
	char val[1024] = "";
	char *in = val, *to = out;
	size_t inleft, outleft = size - 1;

	memset(out, 0, size);
	card_field(key, val, sizeof val);
	inleft = strlen(val);
	iconv(cd, &in, &inleft, &to, &outleft);
}

int InitComm(int port)
{
	return 1;
}

int CloseComm(void)
{
	return 1;
}

int Authenticate(void)
{
	FILE *f = open_card();

	if (f == NULL)
		return -1;
	fclose(f);
	return 1;
}

int Read_Content(int active)
{
	char photo[1024];
	char buf[8192];
	size_t n;
	FILE *in, *out;

	if (Authenticate() != 1)
		return -1;
	if (card_field("photo", photo, sizeof photo) != 0 || (in = fopen(photo, "rb")) == NULL)
		return -4;
	out = fopen("zp.bmp", "wb");
	if (out == NULL) {
		fclose(in);
		return -4;
	}
	while ((n = fread(buf, 1, sizeof buf, in)) > 0)
		fwrite(buf, 1, n, out);
	fclose(in);
	fclose(out);
	return 1;
}

int GetIdCardTxtInfo(struct IdCardTxtInfo *info)
{
	iconv_t cd;

	if (Authenticate() != 1)
		return -1;
	cd = iconv_open("GB18030", "UTF-8");
	if (cd == (iconv_t)-1)
		return -1;
	gb_field(cd, "name", info->name, sizeof info->name);
	gb_field(cd, "sex", info->sex, sizeof info->sex);
	gb_field(cd, "nation", info->nation, sizeof info->nation);
	gb_field(cd, "borndate", info->borndate, sizeof info->borndate);
	gb_field(cd, "address", info->address, sizeof info->address);
	gb_field(cd, "idno", info->idno, sizeof info->idno);
	gb_field(cd, "department", info->department, sizeof info->department);
	gb_field(cd, "startdate", info->startdate, sizeof info->startdate);
	gb_field(cd, "enddate", info->enddate, sizeof info->enddate);
	gb_field(cd, "appaddress1", info->appaddress1, sizeof info->appaddress1);
	gb_field(cd, "reserve", info->reserve, sizeof info->reserve);
	iconv_close(cd);
	return 1;
}
